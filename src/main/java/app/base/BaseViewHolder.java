package app.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row inflated from layoutId into parent, bound to one item of its BaseAdapter.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public final AdapterHost host;

    public BaseViewHolder(Context context, ViewGroup parent, int layoutId, AdapterHost host) {
        super(LayoutInflater.from(context).inflate(layoutId, parent, false));
        this.host = host;
    }

    public abstract void bind(Object data, int position);
}
