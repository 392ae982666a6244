/*
 * Holds the id for model builders; id() returns the base type, so call subclass setters first.
 */
package pl.velvilin.hellozdrowie.model;

public abstract class BuilderBase<T> implements IBuildable<T>{
	protected int id;
	
	public BuilderBase<T> id(int id) {
		this.id = id;
		return this;
	}

}
