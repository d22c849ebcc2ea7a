package ru.cynelin.start.server.update.domain.changelog;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.UpdateMethodMapping;
import ru.cynelin.start.server.update.UpdateProduct;

/**
 * Asks for the changelog of the product up to the given version.
 */
public class ChangelogRequest extends BaseRequest<ChangelogResponse> {
	public ChangelogRequest(UpdateProduct product, Version version) {
		super(ChangelogResponse.class, UpdateMethodMapping.CHANGELOG.getUrl(product, version));
	}
}
