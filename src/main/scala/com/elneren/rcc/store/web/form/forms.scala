/*
 * Form-backing objects for checkout, registration and profile editing, each a mutable bean whose
 * @BeanProperty fields get Java-style getX/setX accessors. Each no-argument constructor leaves
 * every field null, zero or false, so the fields can be filled one at a time. Address is shared by
 * the other three classes and converts to and from the BAddress bean, mapping addressLine1 and
 * addressLine2 to line1 and line2.
 */
package com.elneren.rcc.store.web.form

import scala.beans.BeanProperty
import com.pj.bean.{Country, Region, Money, Address => BAddress}

class CheckoutForm(
  @BeanProperty var firstName: String,
  @BeanProperty var lastName: String,
  @BeanProperty var phone: String,
  @BeanProperty var email: String,
  @BeanProperty var emailConfirm: String,
  @BeanProperty var cardType: String,
  @BeanProperty var cardNumber: String,
  @BeanProperty var cardCode: String,
  @BeanProperty var cardExprMonth: Int,
  @BeanProperty var cardExprYear: Int,
  @BeanProperty var billingAddress: Address,
  @BeanProperty var shippingSameAsBilling: Boolean,
  @BeanProperty var shippingAddress: Address,
  @BeanProperty var createAccount: Boolean,
  @BeanProperty var password: String,
  @BeanProperty var passwordConfirm: String,
  @BeanProperty var shippingPluginId: String,
  @BeanProperty var shippingPrice: Money,
  @BeanProperty var tax: Money,
  @BeanProperty var grandTotal: Money,
  @BeanProperty var hasShippedItem: Boolean,
  @BeanProperty var agreeWithTermsAndConditions: Boolean,
  @BeanProperty var sendEmailUpdates: Boolean
) {
  /**
   * Both nested addresses start null, so code that reads their fields needs an Address assigned
   * first; card expiry month and year start at 0.
   */
  def this() = this (null: String, null: String, null: String, null: String, null: String,
    null: String, null: String, null: String, 0, 0, null: Address, false, null: Address, false,
    null: String, null: String, null: String, null: Money, null: Money, null: Money, false, false, false)
}

class Address(
  @BeanProperty var firstName: String,
  @BeanProperty var lastName: String,
  @BeanProperty var line1: String,
  @BeanProperty var line2: String,
  @BeanProperty var city: String,
  @BeanProperty var region: Region,
  @BeanProperty var regionName: String,
  @BeanProperty var postalCode: String,
  @BeanProperty var country: Country
) {
  def this() = this (null: String, null: String, null: String, null: String, null: String, null: Region,
    null: String, null: String, null: Country)

  /**
   * Copies each field of an existing BAddress, so a form can start from a stored address; the
   * BAddress flags are not carried over.
   */
  def this(a: BAddress)
  = this (a.firstName, a.lastName, a.addressLine1, a.addressLine2, a.city, a.region, a.regionName, a.postalCode, a.country)

  /**
   * Builds a new BAddress rather than updating one, and marks it active and discrete whatever the
   * form held. country must be non-null, because its isAddressDiscrete flag is read below.
   */
  def toAddress(): BAddress = {
    val a: BAddress = new BAddress
    a.firstName = this.firstName
    a.lastName = this.lastName
    a.addressLine1 = this.line1
    a.addressLine2 = this.line2
    a.city = this.city
    a.regionName = this.regionName
    a.region = this.region

    a.postalCode = this.postalCode
    a.country = this.country
    a.isActive = true
    a.isDiscrete = true

    // keep either the region reference or the free-text region name, depending on the country
    if (a.country.isAddressDiscrete) {
      a.regionName = null
    } else {
      a.region = null
    }
    a
  }
}

class Register(
  @BeanProperty var email: String,
  @BeanProperty var password: String,
  @BeanProperty var passwordConfirm: String,
  @BeanProperty var firstName: String,
  @BeanProperty var lastName: String,
  @BeanProperty var phone: String,
  @BeanProperty var primaryAddress: Address,
  @BeanProperty var emailUpdates: Boolean
) {
  /**
   * Starts with primaryAddress null and emailUpdates false, like the other forms.
   */
  def this() = this (null: String, null: String, null: String, null: String, null: String, null: String, null: Address, false)
}


class Profile(
  @BeanProperty var email: String,
  @BeanProperty var password: String,
  @BeanProperty var passwordConfirm: String,
  @BeanProperty var firstName: String,
  @BeanProperty var lastName: String,
  @BeanProperty var phone: String,
  @BeanProperty var primaryAddress: Address,
  @BeanProperty var emailUpdates: Boolean,
  @BeanProperty var updatePassword: Boolean
) {
  /**
   * Same defaults as Register, plus updatePassword set to false.
   */
  def this() = this (null: String, null: String, null: String, null: String, null: String, null: String, null: Address, false, false)
}
