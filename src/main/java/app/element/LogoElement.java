/*
 * Only resizing is overridden: nudge adds the deltas as given, swapped for vertical elements, and
 * keeps breadth and height at least 10.
 */
package app.element;

public class LogoElement extends PrintElement {

    public LogoElement(Label label) {
        super(label, ElementType2.LOGO, "", 0, 0, 1, 1, 1);
    }

    /**
     * @see app.element.PrintElement#nudge(float, float)
     */
    @Override
    public void nudge(float dLength, float dBreadth) {
        if (!isVertical()) {
            breadth = breadth + dLength;
            height = height + dBreadth;
        } else {
            breadth = breadth + dBreadth;
            height = height + dLength;
        }

        if (breadth < 10) {
            breadth = 10;
        }

        if (height < 10) {
            height = 10;
        }
    }
}
// end class
