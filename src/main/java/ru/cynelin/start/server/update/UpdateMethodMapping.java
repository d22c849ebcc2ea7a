package ru.cynelin.start.server.update;

import ru.cynelin.semver.Version;

/**
 * Methods of the update server. The address of a request is
 * {@code <method>/<project>/<product>[/<current version>]}.
 */
public enum UpdateMethodMapping {
	CHECK("check"),
	UPDATE_LIST("update_list"),
	UTM("utm"),
	CHANGELOG("changelog");

	private final String method;

	UpdateMethodMapping(String method) {
		this.method = method;
	}

	public String getUrl(UpdateProduct product, Version version) {
		return String.join("/", method, product.getProject(), product.getProduct()) + (version != null ? "/" + version.toComparableString() : "");
	}
}
