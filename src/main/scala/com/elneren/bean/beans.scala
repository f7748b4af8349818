/*
 * Mutable beans for this shop's own tables: the customer account that is also the Spring Security
 * principal, a named application variable, back-office staff users and image size presets. The
 * query classes fill them column by column from JDBC rows.
 */
package com.elneren.bean

import scala.beans.BeanProperty
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.authority.GrantedAuthorityImpl
import com.pj.bean.Visitor

trait HasId[ID] { def id: ID }

/** The logged-in customer: the Spring Security principal, named by the visitor's email. */
class Account extends HasId[java.lang.Integer] with UserDetails {
  @BeanProperty var id: java.lang.Integer = _
  @BeanProperty var visitor: Visitor = _
  @BeanProperty var salt: String = _
  @BeanProperty var encPassword: String = _
  var isAuthenticated: Boolean = _
  /**
   * The generated accessor isEnabled also implements UserDetails.isEnabled, so a stored false
   * makes Spring Security refuse the login. Every account gets just ROLE_USER.
   */
  var isEnabled: Boolean = _

  def getUsername = visitor.getEmail
  def getPassword = encPassword
  def getAuthorities = java.util.Collections.singletonList(new GrantedAuthorityImpl("ROLE_USER"))
  def isAccountNonExpired = true
  def isAccountNonLocked = true
  def isCredentialsNonExpired = true
}

class AppVariable(@BeanProperty var name: String, @BeanProperty var value: String)

/** Back-office staff. */
class User {
  @BeanProperty var id: Int = _
  @BeanProperty var email: String = _
  var isActive: Boolean = _
}

class ImagePreset {
  @BeanProperty var id: Int = _
  @BeanProperty var name: String = _
  @BeanProperty var width: Int = _
  @BeanProperty var height: Int = _
}
