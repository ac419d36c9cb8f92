// Stand-in for the lib.view.kit UI support library (not served by the registry): how a selected list item is shown.
package lib.view.kit.recycler.list.adapter.option;

public enum SelectionState {
    NONE, SELECT, CHECKED
}
