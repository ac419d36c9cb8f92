// Stand-in for the lib.view.kit UI support library (not served by the registry): a list entry with its position.
package lib.view.kit.recycler.list.model;

public class SelectableItem<T> {
    private final T data;
    private final int position;

    public SelectableItem(T data, int position) {
        this.data = data;
        this.position = position;
    }

    public T getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }
}
