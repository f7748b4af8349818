/*
 * Spring validators for the address, profile, registration and checkout forms. Each records field
 * errors with message codes such as not.empty, duplicate, invalid.value and the confirm-fail
 * codes. AddressQuery decides how the region is checked, and AccountQuery is used for email
 * uniqueness. CheckoutFormValidator reuses the injected AddressValidator under nested paths, so
 * address errors land on billingAddress.* or shippingAddress.* fields.
 */
package com.elneren.rcc.store.web.validation

import org.springframework.validation.Validator
import org.springframework.validation.Errors
import org.springframework.validation.ValidationUtils
import com.elneren.rcc.store.web.form.Address
import org.springframework.beans.factory.annotation.Autowired
import com.pj.model.AddressQuery
import org.springframework.stereotype.Component
import com.elneren.rcc.store.web.form.Register
import com.elneren.model.AccountQuery
import com.elneren.rcc.store.web.form.CheckoutForm
import com.elneren.rcc.store.web.form.Profile
import com.elneren.rcc.store.util.Utils

@Component
class AddressValidator extends Validator {

  @Autowired
  private var addressQuery: AddressQuery = null

  override def supports(c: Class[_]) = classOf[Address].isAssignableFrom(c)

  override def validate(o: Object, errors: Errors) {
    val a = o.asInstanceOf[Address]
    
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "firstName", "not.empty")
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "lastName", "not.empty")
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "line1", "not.empty")
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "city", "not.empty")
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "postalCode", "not.empty")

    if (a.country == null) {
      errors.rejectValue("country", "not.empty")      
    }    

    // Region rules depend on the country, so they are skipped when no country was chosen.
    if (a.country != null) {
      val regions = addressQuery.findRegionsByCountry(a.country.id)
      // A country with no known regions takes a free-text regionName. Otherwise a region object
      // from the list is required.
      if (regions.isEmpty()) {
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "regionName", "not.empty")
      } else {
        import scala.collection.JavaConversions._
        if (a.region == null) {
          errors.rejectValue("region", "not.empty")
        } else if (!regions.exists(_.id == a.region.id)) {
          errors.rejectValue("region", "invalid.value")
        }
      }
    }        
  }
}

@Component
class ProfileValidator extends Validator {

  @Autowired
  private var accountQuery: AccountQuery = null

  override def supports(c: Class[_]) = classOf[Profile].isAssignableFrom(c)

  override def validate(o: Object, errors: Errors) {
    val p = o.asInstanceOf[Profile]

    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "firstName", "not.empty")
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "lastName", "not.empty")
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "email", "not.empty")
    
    // Reloads the current account so its stored email can be compared with the submitted one.
    val currentAccount = accountQuery.findById(Utils.requiredAccount.id)
    
    // The duplicate check runs only when the email changed, so keeping one's own address is not
    // reported as a duplicate.
    if (p.email != null && currentAccount.visitor.getEmail() != p.email) {
      accountQuery.findByEmail(p.email) match {
        case Some(a) => errors.rejectValue("email", "duplicate")
        case None =>
      }      
    }        
    
    // Password fields are checked only when the user asked to change the password.
    if (p.updatePassword) {
      ValidationUtils.rejectIfEmptyOrWhitespace(errors, "password", "not.empty")
      ValidationUtils.rejectIfEmptyOrWhitespace(errors, "passwordConfirm", "not.empty")

      // Scala != compares strings by value. Both fields are rejected so both are highlighted,
      // while two empty values only get not.empty.
      if (p.password != p.passwordConfirm) {
        errors.rejectValue("password", "password.confirm.fail")
        errors.rejectValue("passwordConfirm", "password.confirm.fail")
      }      
    }    
  }
}

@Component
class RegisterValidator extends Validator {

  @Autowired
  private var accountQuery: AccountQuery = null

  override def supports(c: Class[_]) = classOf[Register].isAssignableFrom(c)

  override def validate(o: Object, errors: Errors) {
    val r = o.asInstanceOf[Register]

    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "firstName", "not.empty")
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "lastName", "not.empty")

    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "email", "not.empty")
    // A null email has already been rejected as empty, so the lookup is skipped.
    if (r.email != null) {
      accountQuery.findByEmail(r.email) match {
        case Some(a) => errors.rejectValue("email", "duplicate")
        case None =>
      }      
    }
    
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "password", "not.empty")
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "passwordConfirm", "not.empty")

    if (r.password != r.passwordConfirm) {
      errors.rejectValue("password", "password.confirm.fail")
      errors.rejectValue("passwordConfirm", "password.confirm.fail")
    }
    
  }
} 

@Component
class CheckoutFormValidator extends Validator {

  @Autowired
  private var accountQuery: AccountQuery = null

  @Autowired
  private var addressValidator: AddressValidator = null

  override def supports(c: Class[_]) = classOf[CheckoutForm].isAssignableFrom(c)

  override def validate(o: Object, errors: Errors) {
    val c = o.asInstanceOf[CheckoutForm]
    
    // Card details are required only for cardType "cc". Other card types skip all three checks.
    if (c.cardType == "cc") {
      ValidationUtils.rejectIfEmptyOrWhitespace(errors, "cardNumber", "not.empty")
      ValidationUtils.rejectIfEmptyOrWhitespace(errors, "cardCode", "not.empty")
      if (c.cardExprMonth < 1 || c.cardExprMonth > 12) {
        errors.rejectValue("cardExprMonth", "invalid.value")
      }
    }    
    
    // The nested path prefixes the AddressValidator's field names. The finally block restores the
    // path even if validation throws, so later rejections are not filed under the address.
    errors.pushNestedPath("billingAddress")
    try {
      addressValidator.validate(c.billingAddress, errors)
    } finally {
      errors.popNestedPath()
    }

    // When the shipping address equals the billing address, it is not validated separately.
    if (!c.shippingSameAsBilling) {
      errors.pushNestedPath("shippingAddress")
      try {
        addressValidator.validate(c.shippingAddress, errors)
      } finally {
        errors.popNestedPath()
      }      
    }
    
    // When optionalAccount gives None, the buyer must give and confirm an email that no existing
    // account uses. A signed-in buyer skips these checks.
    Utils.optionalAccount match {
      case None =>
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "email", "not.empty")
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "emailConfirm", "not.empty")
        
        if (c.email != c.emailConfirm) {
          errors.rejectValue("emailConfirm", "email.confirm.fail")
        }                        
        
        if (c.email != null) {
          accountQuery.findByEmail(c.email) match {          
            case Some(a) => errors.rejectValue("email", "email.associated.with.account")
            case None => 
          }
        }        
      case Some(_) => //NOP
    }
    
    // Passwords are required and must match only when the buyer chose to create an account.
    if (c.createAccount) {
      ValidationUtils.rejectIfEmptyOrWhitespace(errors, "password", "not.empty")
      ValidationUtils.rejectIfEmptyOrWhitespace(errors, "passwordConfirm", "not.empty")

      if (c.password != c.passwordConfirm) {
        errors.rejectValue("password", "password.confirm.fail")
        errors.rejectValue("passwordConfirm", "password.confirm.fail")
      }            
    }    
  }
}
