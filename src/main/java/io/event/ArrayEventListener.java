/*
 * Callback set for ArrayEvent, whose dispatch picks one method per event from its kind code.
 */
package io.event;

import java.util.EventListener;

/**
 * ArrayEvent を受け取るリスナーです。
 */
public interface ArrayEventListener extends EventListener {

	void onTypeOne( ArrayEvent event );

	void onTypeTwo( ArrayEvent event );

	void onOtherType( ArrayEvent event );

}
