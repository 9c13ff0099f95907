/*
 * Event carrying the list position of the dynamic whose praise button was clicked.
 */
package com.branoro.sns.event;

import com.branoro.event.ConnectEvent;

public class ClickPraiseEvent  extends ConnectEvent {

    private int position;
    public  ClickPraiseEvent(int position){
        this.position  =  position;
    }
    public int getPosition() {
        return position;
    }
}
