/*
 * Four image model constants typed for ImageApi; the slash-separated prefix is part of each name
 * string itself, while the provider field stays empty.
 */
package fi.valnotia.ai.spring.model;

import fi.valnotia.ai.spring.image.ImageApi;

public final class Flux {

	private Flux() {
	}

	public static final Model<ImageApi> FLUX_1_1_PRO = new Model<>("black-forest-labs/flux-1.1-pro");
	public static final Model<ImageApi> FLUX_1_1_PRO_ULTRA = new Model<>("black-forest-labs/flux-1.1-pro-ultra");
	public static final Model<ImageApi> FLUX_DEV = new Model<>("black-forest-labs/flux-dev");
	public static final Model<ImageApi> FLUX_SCHNELL = new Model<>("black-forest-labs/flux-schnell");

}
