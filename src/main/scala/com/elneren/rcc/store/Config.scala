/*
 * Names the application variables the store takes its settings from, and loads the category image
 * paths from them into a map shared through a volatile field. load() fills a fresh map and then
 * swaps it in whole, so readers see either the old map or the new one.
 */
package com.elneren.rcc.store

import scala.beans.BeanProperty
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import com.elneren.model.AppVariableQuery

object Config {
  final val frontPageName = "com.elneren.rcc.store.front.page"
  final val logoPathName = "com.elneren.rcc.store.logo.path"
  final val nameName = "com.elneren.rcc.store.name"
  final val defaultStoreIdName = "com.elneren.rcc.store.default.store"
  /** Seven dot-separated parts; a category's variable adds its id as the eighth. */
  final val catImagePathName = "com.elneren.rcc.store.cat.image.path"
  final val allProductsSidebarName = "com.elneren.rcc.store.all.products.sidebar"
  final val contactEmailName = "com.elneren.rcc.store.contact.email"
  final val sessionName = "com.elneren.rcc.store.session"
  final val appConfigName = "com.elneren.rcc.store.app.config"
}

/** Loads the category image paths, category id -> path. */
@Component("storeStaticConfig")
class StaticConfig {
  @Autowired private var appVariableQuery: AppVariableQuery = _

  def load() {
    val paths = new java.util.HashMap[String, String]
    // e.g. com.elneren.rcc.store.cat.image.path.12 splits into eight parts, and index 7 gives the
    // category id '12'.
    for (v <- appVariableQuery.findByNameLike(Config.catImagePathName + ".%")) paths.put(v.name.split('.')(7), v.value)
    StaticConfig.catImagePaths = paths
  }
}

object StaticConfig {
  @volatile var catImagePaths: java.util.Map[String, String] = new java.util.HashMap[String, String]
}
