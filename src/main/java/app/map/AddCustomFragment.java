/*
 * Shows a layout with four clickable rows and turns a tap on any of them into a fixed code string
 * for the hosting activity. The activity receives the string through SourceSelectedListener, which
 * it must implement.
 */
package app.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zenvera.gspathfinder.R;

public class AddCustomFragment extends Fragment implements View.OnClickListener {

	public SourceSelectedListener callback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_add_custom, container, false);

		// The cast runs on every view creation and throws ClassCastException if the activity does
		// not implement SourceSelectedListener.
		callback = ((SourceSelectedListener) getActivity());

		((LinearLayout) view.findViewById(R.id.lin_storage)).setOnClickListener(this);
		((LinearLayout) view.findViewById(R.id.lin_dropbox)).setOnClickListener(this);
		((LinearLayout) view.findViewById(R.id.lin_goodrive)).setOnClickListener(this);
		((LinearLayout) view.findViewById((R.id.lin_help))).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {

		// A click from any view other than the four rows matches no case and does nothing.
		switch(v.getId()) {

			case R.id.lin_storage:
				callback.select("acms");
				break;
			case R.id.lin_dropbox:
				callback.select("acmd");
				break;
			case R.id.lin_goodrive:
				callback.select("acmg");
				break;
			case R.id.lin_help:
				callback.select("htacm");
				break;
		}
	}

	/**
	 * Implemented by the host activity; select only ever receives one of the four literals from
	 * onClick.
	 */
	public interface SourceSelectedListener {
		void select(String source);
	}
}
