/*
 * Callback set for TypedEvent, one method for each of the kinds 1, 2 and 3.
 */
package io.event;

import java.util.EventListener;

/**
 * TypedEvent を受け取るリスナーです。
 */
public interface TypedEventListener extends EventListener {

	void onTypeOne( TypedEvent event );

	void onTypeTwo( TypedEvent event );

	void onTypeThree( TypedEvent event );

}
