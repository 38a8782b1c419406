/*
 * A dialog that fully dims the screen behind it, sizes its window from two dimension resources,
 * and shows the custom_dialog layout with a close text that dismisses it. The open instance is
 * published in the static current field from onCreate until dismiss, so CompassView can reach
 * closeText.
 */
package app.list;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenvera.gspathfinder.R;

public class CustomDialog extends Dialog {
    /**
     * Null before onCreate and after dismiss. Only one instance is held, so a second dialog's
     * onCreate replaces the first.
     */
    public static CustomDialog current;
    public TextView closeText;

    public CustomDialog(@NonNull Context context)
    {
        super(context);
    }

    @Override
    public void dismiss() {
        current = null;
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = (float) 1.0;
        lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.custom_dialog_min_width_major);
        lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.custom_dialog_min_height_major);
        getWindow().setAttributes(lp);
        setContentView(R.layout.custom_dialog);

        closeText = (TextView) findViewById(R.id.tx_close);
        current = this;
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
