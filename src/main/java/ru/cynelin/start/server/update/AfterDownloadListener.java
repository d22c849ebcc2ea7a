package ru.cynelin.start.server.update;

import java.util.function.Consumer;

import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;

/**
 * What a downloaded update hands to its product's after-download action: the product, the server's
 * answer and where to report progress messages.
 */
public class AfterDownloadListener {
	private final UpdateProduct product;
	private final PatchResponseData patchData;
	private final Consumer<String> messageConsumer;

	public AfterDownloadListener(UpdateProduct product, PatchResponseData patchData, Consumer<String> messageConsumer) {
		this.product = product;
		this.patchData = patchData;
		this.messageConsumer = messageConsumer;
	}

	public UpdateProduct getProduct() {
		return product;
	}

	public PatchResponseData getPatchData() {
		return patchData;
	}

	public Consumer<String> getMessageConsumer() {
		return messageConsumer;
	}
}
