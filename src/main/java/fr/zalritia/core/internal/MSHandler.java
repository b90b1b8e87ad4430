package fr.zalritia.core.internal;

import android.os.Handler;
import android.os.Message;

/**
 * handleMessage and accept are final; subclasses supply only handle.
 */
public abstract class MSHandler extends Handler {
	
	private int mask;
	
	/**
	 * <ul>
	 * <li>{@link MSMasks}.INTERNET</li>
	 * <li>{@link MSMasks}.PRINTER</li>
	 * <li>{@link MSMasks}.TPV</li>
	 * <li>{@link MSMasks}.EDI</li>
	 * <li>{@link MSMasks}.BT</li>
	 * <li>{@link MSMasks}.DATA</li>
	 * <li>{@link MSMasks}.UPDATE_STOCK</li>
	 * <li>{@link MSMasks}.INFO</li>
	 * </ul>
	 * @param mask : Values are from {@link MSMasks} and are combined together.
	 */
	public MSHandler(int... mask) {
		this.mask = MSMasks.createMask(mask);
	}

	/**
	 * Allow to get the Message mask.
	 * @return mask
	 */
	public final int getMask() {
		return mask;
	}

	@Override
	public final void handleMessage(Message msg) {
		handle(msg);

		super.handleMessage(msg);
	}

	public abstract void handle(Message msg);
	
	/**
	 * A mask of 0, built from no arguments, accepts every message; otherwise one shared bit is
	 * enough, so mask INFO|DATA accepts what 0x20.
	 */
	public final boolean accept(Message msg) {
		return (mask == 0 || (msg.what & mask) != 0);
	}
	
}
