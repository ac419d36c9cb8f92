// Stand-in for the lib.view.kit UI support library (not served by the registry): how many list items may be selected.
package lib.view.kit.recycler.list.adapter.option;

public enum ChoiceMode {
    NONE, SINGLE, MULTIPLE
}
