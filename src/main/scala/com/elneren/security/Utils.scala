/*
 * Wraps the Spring Security context and password hashing. It gives the current authentication as
 * an Option, builds random alphanumeric strings from SecureRandom, and hashes passwords with a
 * salt using SHA-256.
 */
package com.elneren.security

import java.security.SecureRandom
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.authentication.encoding.ShaPasswordEncoder

object Utils {
  private val random = new SecureRandom
  private val chars = ('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9')
  /** The login checks passwords with the same encoder (security.xml). */
  private val encoder = new ShaPasswordEncoder(256)

  def currentAuthentication: Option[Authentication] = Option(SecurityContextHolder.getContext.getAuthentication)
  def updateCurrentAuthentication(auth: Authentication) { SecurityContextHolder.getContext.setAuthentication(auth) }
  /**
   * Each character is drawn uniformly from the 62 letters and digits.
   */
  def randomAlphanumeric(n: Int) = Seq.fill(n)(chars(random.nextInt(chars.size))).mkString
  def encryptPassword(password: String, salt: String) = encoder.encodePassword(password, salt)
}
