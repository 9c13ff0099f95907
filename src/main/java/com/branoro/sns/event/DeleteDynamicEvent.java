/*
 * Event carrying the list position of the dynamic to delete.
 */
package com.branoro.sns.event;

public class DeleteDynamicEvent {
    private int position;
    public DeleteDynamicEvent(int position){
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
