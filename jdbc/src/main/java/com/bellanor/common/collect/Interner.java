package com.bellanor.common.collect;

import com.google.common.annotations.Beta;

/**
 * Provides equivalent behavior to {@link String#intern} for other immutable
 * types. If {@code a.equals(b)}, then {@code sameInstance(intern(a),
 * intern(b))}, just like with {@code String.intern}.
 *
 * @param <E> the kind of instance (type) being interned
 */
@Beta
public interface Interner<E> {
  /**
   * Chooses and returns the representative instance for any of a collection of
   * instances that are equal to each other. If two instances {@code
   * equals()}-equivalent to {@code sample} have already been supplied via this
   * same method, the very first one will be returned; otherwise,
   * {@code sample} itself is returned.
   */
  E intern(E sample);
}
