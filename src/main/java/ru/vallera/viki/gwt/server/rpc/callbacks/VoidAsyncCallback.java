package ru.vallera.viki.gwt.server.rpc.callbacks;

/**
 * Callback of the calls that wait for no answer.
 */
public final class VoidAsyncCallback extends BaseAsyncCallback<Void> {

	private static final VoidAsyncCallback INSTANCE = new VoidAsyncCallback();

	private VoidAsyncCallback() {
	}

	public static VoidAsyncCallback getInstance() {
		return INSTANCE;
	}

	@Override
	public void onSuccess(Void result) {
	}
}
