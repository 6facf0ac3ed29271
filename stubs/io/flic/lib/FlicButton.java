/*
 * Stand-in for the Flic SDK (io.flic.lib), which no package registry serves: a Flic button as
 * the Flic app reports it. Only the members that this app calls.
 */
package io.flic.lib;

public class FlicButton {
    private final String buttonId;
    private final String name;
    private final String color;

    public FlicButton(String buttonId, String name, String color) {
        this.buttonId = buttonId;
        this.name = name;
        this.color = color;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
