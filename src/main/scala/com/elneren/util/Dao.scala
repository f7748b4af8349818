/*
 * Base class for the JDBC queries and updates, built on Spring's JdbcTemplate. Every statement
 * takes its values as bound parameters, with Money unwrapped to its BigDecimal amount. list maps
 * each row with a function, first takes the first row or null, insert answers the generated id,
 * and cached reads through an Ehcache cache.
 */
package com.elneren.util

import java.sql.{Connection, ResultSet}
import scala.collection.JavaConversions._
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.{JdbcTemplate, PreparedStatementCreator, RowMapper}
import org.springframework.jdbc.support.GeneratedKeyHolder
import net.sf.ehcache.{Cache, Element}
import com.pj.bean.Money

/** Plain JDBC for the queries and updates: every value goes in as a parameter. */
abstract class Dao {
  @Autowired protected var jdbc: JdbcTemplate = _

  /**
   * Money becomes its amount so the driver binds a plain decimal; other values are boxed as they
   * are.
   */
  private def params(args: Seq[Any]) = args.map {
    case m: Money => m.amount
    case x => x.asInstanceOf[AnyRef]
  }.toArray

  protected def list[T](sql: String, args: Any*)(row: ResultSet => T): Seq[T] =
    jdbc.query(sql, params(args), new RowMapper[T] { def mapRow(rs: ResultSet, n: Int) = row(rs) }).toList

  /**
   * No row gives null; any rows after the first are ignored.
   */
  protected def first[T](sql: String, args: Any*)(row: ResultSet => T): T = list(sql, args: _*)(row).headOption.getOrElse(null.asInstanceOf[T])

  protected def update(sql: String, args: Any*): Int = jdbc.update(sql, params(args): _*)

  /** Runs an INSERT and answers the generated id. */
  protected def insert(sql: String, args: Any*): Int = {
    val keys = new GeneratedKeyHolder
    jdbc.update(new PreparedStatementCreator {
      def createPreparedStatement(c: Connection) = {
        val ps = c.prepareStatement(sql, Array("ID")) // the id alone: defaults such as orders.created are generated keys too
        for ((a, i) <- params(args).zipWithIndex) ps.setObject(i + 1, a)
        ps
      }
    }, keys)
    // getKey needs exactly one generated key, which is why only ID is requested.
    keys.getKey.intValue
  }

  /**
   * A miss runs load and stores the result, null included, so a later call returns that null from
   * the cache without loading again.
   */
  protected def cached[T](cache: Cache, key: Any)(load: => T): T = cache.get(key) match {
    case null => val v = load; cache.put(new Element(key, v)); v
    case e => e.getObjectValue.asInstanceOf[T]
  }

  protected def money(rs: ResultSet, col: String) = new Money(rs.getBigDecimal(col))
}
