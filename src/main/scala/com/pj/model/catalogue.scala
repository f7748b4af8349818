/*
 * Reads the catalogue: products with their units, stock and purchase restrictions, stores, browse
 * categories and the app config. Products are cached by id in productCache, and stores and
 * categories in webModelCache; stock is always read fresh. List queries fetch only product ids and
 * load each product through findProductById, so a product comes from the same cache entry wherever
 * it is listed.
 */
package com.pj.model

import java.sql.ResultSet
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.stereotype.Component
import net.sf.ehcache.Cache
import com.pj.bean._
import com.elneren.util.Dao
import com.elneren.model.AppVariableQuery
import com.elneren.rcc.store.Config

@Component
class ProductQuery extends Dao {
  @Autowired @Qualifier("productCache") private var cache: Cache = _

  /**
   * The cache key is the bare id; a missing product caches null as well.
   */
  def findProductById(id: Int): Product = cached(cache, id) {
    val p = first("SELECT * FROM product WHERE id = ?", id) { rs =>
      val p = new Product
      p.id = rs.getInt("id")
      p.name = rs.getString("name")
      p.description = rs.getString("description")
      p.isActive = rs.getBoolean("is_active")
      p.isSellByWeb = rs.getBoolean("is_sell_by_web")
      p.isShippingApplied = rs.getBoolean("is_shipping_applied")
      p.isSoldSeparately = rs.getBoolean("is_sold_separately")
      p
    }
    // Units are ordered by id; a product with no unit rows keeps the empty list.
    if (p != null) p.units = list("SELECT * FROM product_unit WHERE product_id = ? ORDER BY id", id) { rs =>
      val u = new Unit
      u.id = rs.getInt("id")
      u.name = rs.getString("name")
      u.price = money(rs, "price")
      u
    }
    p
  }

  def findProductByUnit(unitId: Int): Product =
    // queryForInt throws when no unit has the id.
    findProductById(jdbc.queryForInt("SELECT product_id FROM product_unit WHERE id = ?", Int.box(unitId)))

  /** The stock left of a unit; never cached. */
  def findInventoryByUnit(unitId: Int): Integer =
    // Read straight from the table, since checkout lowers it as orders are placed.
    Int.box(jdbc.queryForInt("SELECT inventory FROM product_unit WHERE id = ?", Int.box(unitId)))

  def findProductRestrictionsByProduct(productId: Int): Seq[ProductRestriction] =
    list("SELECT s.* FROM product_restriction r JOIN script s ON s.id = r.script_id WHERE r.product_id = ? ORDER BY r.id",
      productId) { rs =>
      val s = new Script
      s.id = rs.getInt("id")
      s.source = rs.getString("source")
      new ProductRestriction(s)
    }
}

@Component
class WebModelQuery extends Dao {
  @Autowired @Qualifier("webModelCache") private var cache: Cache = _
  @Autowired private var productQuery: ProductQuery = _

  private def store(rs: ResultSet) = { val s = new Store; s.id = rs.getInt("id"); s.name = rs.getString("name"); s }
  private def cat(rs: ResultSet) = { val c = new BrowseCategory; c.id = rs.getInt("id"); c.name = rs.getString("name"); c }
  /**
   * The SQL selects only ids in column 1; each is loaded through the product cache, keeping the
   * SQL's order.
   */
  private def products(sql: String, args: Any*) = list(sql, args: _*)(_.getInt(1)).map(productQuery.findProductById)
  /**
   * The spaces on both sides let it sit between WHERE or AND and ORDER BY.
   */
  private val sellable = " p.is_active AND p.is_sell_by_web "

  /**
   * Keys carry a prefix (store, stores, cats, cat) so entries share one cache without clashing:
   * store 3 is 'store3', category 3 is 'cat3'.
   */
  def findStoreById(id: Int): Store = cached(cache, "store" + id)(first("SELECT * FROM store WHERE id = ?", id)(store))
  def findAllStores: Seq[Store] = cached(cache, "stores")(list("SELECT * FROM store ORDER BY id")(store))
  /**
   * Root categories are those with no parent, sorted by sort and then id.
   */
  def findRootBrowseCategoriesByStore(storeId: Int): Seq[BrowseCategory] = cached(cache, "cats" + storeId)(
    list("SELECT * FROM browse_category WHERE store_id = ? AND parent_id IS NULL ORDER BY sort, id", storeId)(cat))
  def findBrowseCategoryById(id: Int): BrowseCategory =
    cached(cache, "cat" + id)(first("SELECT * FROM browse_category WHERE id = ?", id)(cat))

  def findAllWebSellableProducts: Seq[Product] = products("SELECT id FROM product p WHERE" + sellable + "ORDER BY name")
  def findWebSellableProductsByBrowseCategory(id: Int, offset: Int, limit: Int): Seq[Product] =
    // The method takes offset before limit, but the SQL binds LIMIT first; e.g. offset 20 and
    // limit 10 give the third page of ten.
    products("SELECT p.id FROM product p JOIN product_browse_category c ON c.product_id = p.id " +
      "WHERE c.browse_category_id = ? AND" + sellable + "ORDER BY p.name LIMIT ? OFFSET ?", id, limit, offset)
}

@Component
class ConfigQuery {
  @Autowired private var appVariableQuery: AppVariableQuery = _
  @Autowired private var webModelQuery: WebModelQuery = _

  /** The default store is the one the default-store variable names, else the first store. */
  def findAppConfig() = new AppConfig(appVariableQuery.findOptionByName(Config.defaultStoreIdName) match {
    // toInt throws NumberFormatException on a non-numeric value; with no variable, head throws if
    // there is no store.
    case Some(v) => webModelQuery.findStoreById(v.value.toInt)
    case None => webModelQuery.findAllStores.head
  })
}

/** Static helpers for the views. */
class Format
object Format {
  /**
   * null shows as an empty string, else a dollar sign before the two-decimal amount, e.g. $12.50.
   */
  def money(m: Money) = if (m == null) "" else "$" + m
}
