package com.elneren

import scala.collection.JavaConversions._
import org.springframework.context.{ApplicationContext, ApplicationContextAware}
import com.pj.plugin.ShippingPlugin

class Config
object Config {
  /** Keeps letters, digits, dots, dashes and underscores of a file name; anything else becomes '_'. */
  def cleanFilename(name: String) = name.replaceAll("[^A-Za-z0-9._-]", "_")
  /** For a view's links: `$MAxConfig.urlEncode($q)`. */
  def urlEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
}

/** Gathers the shipping plugins configured as beans. */
class StaticConfig extends ApplicationContextAware {
  private var appCtx: ApplicationContext = _
  def setApplicationContext(ctx: ApplicationContext) { appCtx = ctx }
  def load() { StaticConfig.plugins = appCtx.getBeansOfType(classOf[ShippingPlugin]).values.toList.sortBy(_.getId) }
}

object StaticConfig {
  @volatile private var plugins: Seq[ShippingPlugin] = Nil
  def activeShippingPlugins(): Seq[ShippingPlugin] = plugins
}
