package com.norvabex.interfaces;

/**
 * Represents a consumer that accepts one argument.
 *
 * <p>This is a functional interface whose functional method is {@link #onEvent(Object)}.
 *
 * @param <T> the type of the input arguments to the consumer
 */
public interface IConsumer<T>
{
  /**
   * Event happened.
   * @param data
   */
  void onEvent(T data);
}
