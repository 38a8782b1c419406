package app.adapter;

/**
 * Gives the view type of the row at a position.
 */
public interface ViewTypeProvider {
    int getItemType(int position);
}
