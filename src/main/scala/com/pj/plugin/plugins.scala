/*
 * Holds pieces the store wires in through Spring. ResourceStore writes uploaded streams under a
 * configured folder and builds their public URLs from a configured prefix. PluginUtils fetches a
 * bean by its type. ShippingPlugin is the contract a shipping method implements, and
 * FlatRateShippingPlugin fills it with one fixed rate for the countries it lists.
 */
package com.pj.plugin

import java.io.{File, InputStream}
import java.nio.file.{Files, StandardCopyOption}
import scala.beans.BeanProperty
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Component
import com.pj.bean.{Address, Money, OrderItem}

/** Files the store uploads: kept in a folder from the settings, served under one URL prefix. */
@Component
class ResourceStore {
  @Value("${resources.dir}") private var dir: String = _
  @Value("${resources.url}") private var urlPrefix: String = _

  /**
   * Creates any missing parent folders first, so a nested path such as images/cats/2.png can be
   * written, and replaces a file already at that path.
   */
  def store(path: String, in: InputStream) {
    val f = new File(dir, path)
    f.getParentFile.mkdirs()
    Files.copy(in, f.toPath, StandardCopyOption.REPLACE_EXISTING)
  }
  /**
   * Plain concatenation, so the slash must come from one side. For example, the prefix /files/
   * plus images/logo.png gives /files/images/logo.png.
   */
  def url(path: String) = urlPrefix + path
}

object PluginUtils {
  def getPlugin[T](cls: Class[T], appCtx: ApplicationContext): T = appCtx.getBean(cls)
}

trait ShippingPlugin {
  def getId: String
  def getName: String
  def canShipTo(address: Address, items: java.util.List[OrderItem]): Boolean
  def price(address: Address, items: java.util.List[OrderItem]): Money
}

/** A flat rate to the countries it lists, configured as a bean. */
class FlatRateShippingPlugin extends ShippingPlugin {
  @BeanProperty var id: String = _
  @BeanProperty var name: String = _
  @BeanProperty var rate: java.math.BigDecimal = _
  @BeanProperty var countryCodes: Array[String] = _

  /**
   * Ignores the items. The answer is true only when the address's country code appears in
   * countryCodes.
   */
  def canShipTo(address: Address, items: java.util.List[OrderItem]) = countryCodes.contains(address.country.getCode)
  /**
   * The price is rate whatever the address or the items.
   */
  def price(address: Address, items: java.util.List[OrderItem]) = new Money(rate)
}
