/*
 * Holds per-user state: the chosen store, the cart id and a flash.
 */
package com.elneren.rcc.store.web

import scala.beans.BeanProperty
import com.pj.bean.Store

class Session(@BeanProperty var store: Store, @BeanProperty var cartId: Int) {
  def this(store: Store) = this(store, 0)
  @BeanProperty val flash = new Flash
}
