/*
 * Abstract base that keeps the ParamsBase body given at construction.
 */
package welroren.secsignerext;

public abstract class Payload {

	private ParamsBase body;

	public Payload(ParamsBase body) {

		this.body = body;
	}

	public ParamsBase getBody() {

		return body;
	}
}
