package com.melnelio.model;

/**
 * Describes one interface item by id: whether it sits in the parent menu, its position there and
 * whether it can be edited. The state is mutable through setters.
 */
public class ConfigInterfaceModel {
    private int id;
    private int positionInParent;
    private boolean inParentMenu;
    private boolean isEditable;

    /**
     * Argument order (id, inParentMenu, isEditable, positionInParent) differs from the field
     * order, so callers must not swap the two booleans.
     */
    public ConfigInterfaceModel(int id, boolean inParentMenu, boolean isEditable, int positionInParent) {
        this.id = id;
        this.inParentMenu = inParentMenu;
        this.positionInParent = positionInParent;
        this.isEditable = isEditable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setIsEditable(boolean editable) {
        isEditable = editable;
    }

    public int getPositionInParent() {
        return positionInParent;
    }

    public void setPositionInParent(int positionInParent) {
        this.positionInParent = positionInParent;
    }

    public boolean isInParentMenu() {
        return inParentMenu;
    }

    public void setInParentMenu(boolean inParentMenu) {
        this.inParentMenu = inParentMenu;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Leaves out inParentMenu and isEditable, so two items with the same id and position print
        // alike.
        return "id=" + id + " position=" + positionInParent;
    }
}
