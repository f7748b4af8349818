/*
 * Reads and writes addresses, visitors and orders over JDBC through the Dao helpers list, first,
 * insert and update, turning rows into beans. Country and region columns are stored as ids and
 * resolved through the two injected IdentifiedQuery beans, so every country or region reaches
 * callers through findById. Visitor and order rows are read in two steps: the row mapper keeps
 * only an address id in a placeholder Address, and once the row is read that placeholder is
 * replaced by the full address from AddressQuery. The update classes write bean fields back in the
 * column order their SQL lists.
 */
package com.pj.model

import java.sql.ResultSet
import scala.collection.JavaConversions._
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.stereotype.Component
import com.pj.bean._
import com.elneren.util.Dao
import com.elneren.model.IdentifiedQuery

@Component
class AddressQuery extends Dao {
  @Autowired @Qualifier("max.countryQuery") private var countryQuery: IdentifiedQuery[Integer, Country] = _
  @Autowired @Qualifier("max.regionQuery") private var regionQuery: IdentifiedQuery[Integer, Region] = _

  /**
   * Maps one address row to an Address. JDBC getInt answers 0 for a SQL NULL, so a region_id of 0
   * leaves region unset and only the free-text region_name describes the region. The country is
   * looked up for every row.
   */
  private def address(rs: ResultSet) = {
    val a = new Address
    a.id = rs.getInt("id")
    a.visitorId = rs.getInt("visitor_id")
    a.firstName = rs.getString("first_name")
    a.lastName = rs.getString("last_name")
    a.addressLine1 = rs.getString("line1")
    a.addressLine2 = rs.getString("line2")
    a.city = rs.getString("city")
    val rid = rs.getInt("region_id")
    if (rid != 0) a.region = regionQuery.findById(rid)
    a.regionName = rs.getString("region_name")
    a.postalCode = rs.getString("postal_code")
    a.country = countryQuery.findById(rs.getInt("country_id"))
    a.isActive = rs.getBoolean("is_active")
    a.isDiscrete = rs.getBoolean("is_discrete")
    a
  }
  /**
   * Runs a query whose first column is an integer id and answers the ids boxed as Integer, ready
   * to pass to findById.
   */
  private def ids(sql: String, args: Any*) = list(sql, args: _*)(rs => Int.box(rs.getInt(1)))

  /**
   * The ids are sorted by country name before each is resolved, so the countries come back in name
   * order.
   */
  def findAllCountries: Seq[Country] = ids("SELECT id FROM country ORDER BY name").map(countryQuery.findById)
  /**
   * The regions are taken from the Country that countryQuery returns; no region query runs here.
   */
  def findRegionsByCountry(countryId: Int): java.util.List[Region] = countryQuery.findById(countryId).regions
  /**
   * Answers null when no country has the code. If several rows match, the first id returned wins.
   */
  def findCountryByCode(code: String): Country = ids("SELECT id FROM country WHERE code = ?", code).map(countryQuery.findById).headOption.orNull
  def findRegionByCodeAndCountry(code: String, countryId: Int): Region =
    ids("SELECT id FROM region WHERE code = ? AND country_id = ?", code, countryId).map(regionQuery.findById).headOption.orNull
  def findAddressById(id: Int): Address = first("SELECT * FROM address WHERE id = ?", id)(address)
  /**
   * The addresses come back in id order.
   */
  def findAddressesByVisitor(visitorId: Int): java.util.List[Address] =
    list("SELECT * FROM address WHERE visitor_id = ? ORDER BY id", visitorId)(address)
}

@Component
class AddressUpdate extends Dao {
  /**
   * Gives NULL for the region_id column when the address has no Region, so an address that uses
   * only regionName is stored without a region id.
   */
  private def regionId(a: Address) = if (a.region == null) null else a.region.getId

  /**
   * visitor_id is written only here; updateAddress leaves it alone, so these methods never move an
   * address to another visitor. country must be set, because its id is read.
   */
  def createAddress(a: Address): Int = insert("INSERT INTO address (visitor_id, first_name, last_name, line1, line2, city, " +
    "region_id, region_name, postal_code, country_id, is_active, is_discrete) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
    a.visitorId, a.firstName, a.lastName, a.addressLine1, a.addressLine2, a.city, regionId(a), a.regionName, a.postalCode,
    a.country.getId, a.isActive, a.isDiscrete)

  /**
   * Overwrites every column except visitor_id, matching the row on a.id.
   */
  def updateAddress(a: Address) {
    update("UPDATE address SET first_name = ?, last_name = ?, line1 = ?, line2 = ?, city = ?, region_id = ?, region_name = ?, " +
      "postal_code = ?, country_id = ?, is_active = ?, is_discrete = ? WHERE id = ?", a.firstName, a.lastName, a.addressLine1,
      a.addressLine2, a.city, regionId(a), a.regionName, a.postalCode, a.country.getId, a.isActive, a.isDiscrete, a.id)
  }
}

@Component
class VisitorQuery extends Dao {
  @Autowired private var addressQuery: AddressQuery = _

  def findVisitorById(id: Int): Visitor = {
    val v = first("SELECT * FROM visitor WHERE id = ?", id) { rs =>
      val v = new Visitor
      v.id = rs.getInt("id")
      v.active = rs.getBoolean("is_active")
      v.email = rs.getString("email")
      v.firstName = rs.getString("first_name")
      v.lastName = rs.getString("last_name")
      v.phone = rs.getString("phone")
      v.wantsNewsEmails = rs.getBoolean("wants_news_emails")
      v.primaryAddress = new Address
      v.primaryAddress.id = rs.getInt("primary_address_id")
      v
    }
    // A primary_address_id of 0, which is SQL NULL read through getInt, gives a null
    // primaryAddress. Any other id loads the full address.
    if (v != null) v.primaryAddress = if (v.primaryAddress.id == 0) null else addressQuery.findAddressById(v.primaryAddress.id)
    v
  }
}

@Component
class VisitorUpdate extends Dao {
  /**
   * The primary address is not part of the insert. It is set afterwards by
   * VisitorService.setVisitorPrimaryAddress.
   */
  def createVisitor(v: Visitor): Int = insert("INSERT INTO visitor (is_active, email, first_name, last_name, phone, " +
    "wants_news_emails) VALUES (?, ?, ?, ?, ?, ?)", v.active, v.email, v.firstName, v.lastName, v.phone, v.wantsNewsEmails)

  /**
   * primary_address_id is left unchanged here as well.
   */
  def updateVisitor(v: Visitor) {
    update("UPDATE visitor SET is_active = ?, email = ?, first_name = ?, last_name = ?, phone = ?, wants_news_emails = ? " +
      "WHERE id = ?", v.active, v.email, v.firstName, v.lastName, v.phone, v.wantsNewsEmails, v.id)
  }
}

@Component
class OrderQuery extends Dao {
  @Autowired private var addressQuery: AddressQuery = _
  @Autowired private var productQuery: ProductQuery = _

  /**
   * Loads the order row, then its two addresses, then its items. Each item's unit is found by
   * loading the product that owns unit_id and picking the unit with that id. The .get throws if
   * the product lists no such unit.
   */
  def findOrderById(id: Int): Order = {
    val o = first("SELECT * FROM orders WHERE id = ?", id) { rs =>
      val o = new Order
      o.id = rs.getInt("id")
      o.billingAddress = new Address
      o.billingAddress.id = rs.getInt("billing_address_id")
      o.shippingAddress = new Address
      o.shippingAddress.id = rs.getInt("shipping_address_id")
      o.itemTotal = money(rs, "item_total")
      o.discountTotal = money(rs, "discount_total")
      o.shippingPrice = money(rs, "shipping_price")
      o.tax = money(rs, "tax")
      o.grandTotal = money(rs, "grand_total")
      o.isActive = rs.getBoolean("is_active")
      o
    }
    if (o != null) {
      o.billingAddress = addressQuery.findAddressById(o.billingAddress.id)
      o.shippingAddress = addressQuery.findAddressById(o.shippingAddress.id)
      // Items are read in order_item id order.
      o.items = list("SELECT * FROM order_item WHERE order_id = ? ORDER BY id", id) { rs =>
        val uid = rs.getInt("unit_id")
        new OrderItem(productQuery.findProductByUnit(uid).units.find(_.id == uid).get, rs.getInt("quantity"), money(rs, "price"))
      }
    }
    o
  }

  /**
   * Same result as findOrderById, under the findById name.
   */
  def findById(id: Int): Order = findOrderById(id)

  /**
   * Newest first: the ids are sorted in descending order and each order is then loaded in full. A
   * visitor with n orders costs one id query plus n full order loads.
   */
  def findOrdersByVisitor(visitorId: Int): Seq[Order] =
    list("SELECT id FROM orders WHERE visitor_id = ? ORDER BY id DESC", visitorId)(_.getInt(1)).map(findOrderById)

  def findOrderSourceByName(name: String): OrderSource = first("SELECT * FROM order_source WHERE name = ?", name) { rs =>
    val s = new OrderSource
    s.id = rs.getInt("id")
    s.name = rs.getString("name")
    s
  }
}
