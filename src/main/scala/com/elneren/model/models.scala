/*
 * Maps tables to beans through the shared Dao helpers: accounts (also Spring Security's login
 * lookup), staff users, application variables, image presets, cart items, countries and regions.
 * Lookups built on first return null when no row matches; findByEmail and findOptionByName wrap
 * the result in an Option instead. Countries and regions live in the domainCache Ehcache. A
 * country fills its regions by asking the region query for each id, so a region is loaded and
 * cached once, whichever country reads it.
 */
package com.elneren.model

/**
 * Lets CountryQuery take its region lookup as a plain IdentifiedQuery bean chosen by qualifier.
 */
trait IdentifiedQuery[ID, T] { def findById(id: ID): T }

import java.sql.ResultSet
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.stereotype.Component
import org.springframework.security.core.userdetails.{UserDetailsService, UsernameNotFoundException}
import net.sf.ehcache.Cache
import com.pj.bean.{Country, Region}
import com.pj.model.VisitorQuery
import com.elneren.bean._
import com.elneren.util.Dao

/** The accounts; also the login's user lookup, by the visitor's email. */
@Component
class AccountQuery extends Dao with IdentifiedQuery[Integer, Account] with UserDetailsService {
  @Autowired private var visitorQuery: VisitorQuery = _

  /**
   * Builds an account from one row. Its visitor holds only the id here; withVisitor replaces it
   * with the full visitor after the query returns.
   */
  private def account(rs: ResultSet) = {
    val a = new Account
    a.id = rs.getInt("id")
    a.visitor = new com.pj.bean.Visitor
    a.visitor.id = rs.getInt("visitor_id")
    a.salt = rs.getString("salt")
    a.encPassword = rs.getString("enc_password")
    a.isAuthenticated = rs.getBoolean("is_authenticated")
    a.isEnabled = rs.getBoolean("is_enabled")
    a
  }
  /**
   * A null account, from no matching row, passes through as is, so findById returns null and
   * findByEmail turns it into None.
   */
  private def withVisitor(a: Account) = { if (a != null) a.visitor = visitorQuery.findVisitorById(a.visitor.id); a }

  def findById(id: Integer): Account = withVisitor(first("SELECT * FROM account WHERE id = ?", id)(account))
  /**
   * When several accounts share one visitor email, ORDER BY a.id plus first picks the lowest
   * account id.
   */
  def findByEmail(email: String): Option[Account] = Option(withVisitor(first(
    "SELECT a.* FROM account a JOIN visitor v ON v.id = a.visitor_id WHERE v.email = ? ORDER BY a.id", email)(account)))
  /**
   * Spring Security's UserDetailsService contract wants an unknown user to throw
   * UsernameNotFoundException rather than return null.
   */
  def loadUserByUsername(email: String) = findByEmail(email).getOrElse(throw new UsernameNotFoundException(email))
}

@Component
class AccountUpdate extends Dao {
  /**
   * Writes only the visitor's id, so the visitor must already be stored. Answers the generated
   * account id.
   */
  def create(a: Account): Integer = insert("INSERT INTO account (visitor_id, salt, enc_password, is_authenticated, is_enabled) " +
    "VALUES (?, ?, ?, ?, ?)", a.visitor.getId, a.salt, a.encPassword, a.isAuthenticated, a.isEnabled)

  /**
   * Salt and hash are written in one statement, so the stored salt always matches the stored hash.
   */
  def updatePassword(a: Account) {
    update("UPDATE account SET salt = ?, enc_password = ? WHERE id = ?", a.salt, a.encPassword, a.id)
  }
}

@Component
class UserQuery extends Dao {
  /**
   * Returns null when no staff user has the email.
   */
  def findUserByMail(email: String): User = first("SELECT * FROM staff_user WHERE email = ?", email) { rs =>
    val u = new User
    u.id = rs.getInt("id")
    u.email = rs.getString("email")
    u.isActive = rs.getBoolean("is_active")
    u
  }
}

@Component
class AppVariableQuery extends Dao {
  private def variable(rs: ResultSet) = new AppVariable(rs.getString("name"), rs.getString("var_value"))
  /**
   * Takes the first of any rows with this name; no row gives None.
   */
  def findOptionByName(name: String): Option[AppVariable] = list("SELECT * FROM app_variable WHERE name = ?", name)(variable).headOption
  /**
   * The caller supplies the whole LIKE pattern, wildcards included, e.g. a prefix followed by
   * '.%'.
   */
  def findByNameLike(like: String): Seq[AppVariable] = list("SELECT * FROM app_variable WHERE name LIKE ? ORDER BY name", like)(variable)
}

@Component
class AppVariableUpdate extends Dao {
  def create(v: AppVariable) { update("INSERT INTO app_variable (name, var_value) VALUES (?, ?)", v.name, v.value) }
  def deleteByName(name: String) { update("DELETE FROM app_variable WHERE name = ?", name) }
}

@Component
class ImageQuery extends Dao {
  private def preset(rs: ResultSet) = {
    val p = new ImagePreset
    p.id = rs.getInt("id")
    p.name = rs.getString("name")
    p.width = rs.getInt("width")
    p.height = rs.getInt("height")
    p
  }
  def findAllImagePresets: Seq[ImagePreset] = list("SELECT * FROM image_preset ORDER BY id")(preset)
  def findImagePresetById(id: Int): ImagePreset = first("SELECT * FROM image_preset WHERE id = ?", id)(preset)
}

@Component
class ExpiredCartItemUpdate extends Dao {
  def delete(id: Int) { update("DELETE FROM cart_item WHERE id = ?", id) }
}

@Component("max.countryQuery")
class CountryQuery extends Dao with IdentifiedQuery[Integer, Country] {
  /**
   * One cache shared with RegionQuery; the key prefixes keep their entries apart.
   */
  @Autowired @Qualifier("domainCache") private var cache: Cache = _
  @Autowired @Qualifier("max.regionQuery") private var regionQuery: IdentifiedQuery[Integer, Region] = _

  /**
   * Keys are 'country' plus the id, e.g. country7, while regions use region7. A missing country
   * loads as null and cached stores that null too, so later calls return null without querying.
   */
  def findById(id: Integer): Country = cached(cache, "country" + id)(first("SELECT * FROM country WHERE id = ?", id) { rs =>
    val c = new Country
    c.id = rs.getInt("id")
    c.code = rs.getString("code")
    c.name = rs.getString("name")
    c.isAddressDiscrete = rs.getBoolean("is_address_discrete")
    c
  } match {
    case null => null
    // Reads only region ids, ordered by region name, and resolves each through regionQuery so the
    // regions come out of the region cache.
    case c => c.regions = list("SELECT id FROM region WHERE country_id = ? ORDER BY name", id)(rs => regionQuery.findById(rs.getInt(1))); c
  })
}

@Component("max.regionQuery")
class RegionQuery extends Dao with IdentifiedQuery[Integer, Region] {
  @Autowired @Qualifier("domainCache") private var cache: Cache = _

  /**
   * Keyed 'region' plus the id; taxRate is the factor OrderService.calculateTax multiplies by.
   */
  def findById(id: Integer): Region = cached(cache, "region" + id)(first("SELECT * FROM region WHERE id = ?", id) { rs =>
    val r = new Region
    r.id = rs.getInt("id")
    r.code = rs.getString("code")
    r.name = rs.getString("name")
    r.taxRate = rs.getBigDecimal("tax_rate")
    r
  })
}
