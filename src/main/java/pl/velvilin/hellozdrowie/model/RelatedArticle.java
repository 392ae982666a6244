/*
 * Immutable article linked to a challenge, created through its Builder, which supplies type, title
 * and photo link and takes the id from BuilderBase.
 */
package pl.velvilin.hellozdrowie.model;

/**
 * Model dla powiazanych z Challenge artykulow
 *
 */
public class RelatedArticle {

	/**
	 * Indetyfikator
	 */
	public final int id;

	/**
	 * Typ artykulu
	 */
	public final int typeId;

	/**
	 * Tytul artykulu
	 */
	public final String title;

	/**
	 * Link do zdjecia dla artykulu
	 */
	public final String photo;

	private RelatedArticle(int id, int typeId, String title, String photo) {
		super();
		this.id = id;
		this.typeId = typeId;
		this.title = title;
		this.photo = photo;
	}

	/**
	 * Builder dla RelatedArticle
	 *
	 */
	public static class Builder extends BuilderBase<RelatedArticle>{

		private int typeId;
		private String title;
		private String photo;

		@Override
		public RelatedArticle build() {
			// Unset fields pass through as 0 or null; chain typeId(), title() and photo() before
			// id(), whose return type is the base builder.
			return new RelatedArticle(id, typeId, title, photo);
		}

		public Builder typeId(int typeId) {
			this.typeId = typeId;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder photo(String photo) {
			this.photo = photo;
			return this;
		}

	}
}
