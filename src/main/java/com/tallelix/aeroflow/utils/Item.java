/*
 * Lets list items report whether they are section headers or plain entries.
 */
package com.tallelix.aeroflow.utils;

public interface Item {
    public boolean isSection();
}
