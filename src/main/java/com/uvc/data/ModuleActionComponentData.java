// One menu or tool bar item of a module, with the place it goes: the parent and the position there (-1 = at the end).
package com.uvc.data;

import com.uvc.module.ModuleActionComponentInterface.ParentType;

import java.awt.Component;

public class ModuleActionComponentData {

    private final ParentType parentID;
    private final int position;
    private final Component component;

    public ModuleActionComponentData(ParentType parentID, int position, Component component) {
        this.parentID = parentID;
        this.position = position;
        this.component = component;
    }

    public ParentType getParentID() {
        return parentID;
    }

    public int getPosition() {
        return position;
    }

    public Component getComponent() {
        return component;
    }
}
