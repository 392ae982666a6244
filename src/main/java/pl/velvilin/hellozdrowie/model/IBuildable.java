/*
 * Contract for the model builders: build() returns the finished object.
 */
package pl.velvilin.hellozdrowie.model;

public interface IBuildable<T> {
	/**
	 * Zwraca obiekt
	 */
	public T build();
}
