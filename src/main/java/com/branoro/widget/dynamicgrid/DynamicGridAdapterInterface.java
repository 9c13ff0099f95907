package com.branoro.widget.dynamicgrid;

/**
 * What DynamicMideaGridView needs from its adapter to move items while one is dragged.
 */
public interface DynamicGridAdapterInterface {

    /**
     * Moves the item at originalPosition to newPosition.
     */
    void reorderItems(int originalPosition, int newPosition);

    int getColumnCount();
}
