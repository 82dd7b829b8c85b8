/*
 * A list entry that is never a section, holding a fixed title and an optional zone that stays null
 * with the one-argument constructor.
 */
package com.tallelix.aeroflow.utils;

import com.tallelix.aeroflow.utils.dbentities.Zone;

public class EntryItem implements Item {
    public final String title;
    public Zone zone;

    public EntryItem(String title) {
        this.title = title;
    }

    public EntryItem(String title, Zone zone) {
        this.title = title;
        this.zone = zone;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
