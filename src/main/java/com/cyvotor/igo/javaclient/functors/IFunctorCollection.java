package com.cyvotor.igo.javaclient.functors;

/**
 * A group of Java methods the engine calls by name; registerFunctors binds them in AndroidGo.
 */
public interface IFunctorCollection {
	void registerFunctors();
}
