/*
 * Converts between form text and Country or Region entities by numeric id for Spring data binding.
 * Text is parsed as an integer and looked up through the injected idQuery, while null, empty and
 * "0" all bind to null. Reading back gives the entity's id, or "0" when nothing is bound.
 */
package com.elneren.rcc.store.web.propertyeditor

import org.springframework.stereotype.Component
import org.springframework.beans.factory.annotation.{Qualifier, Autowired}
import com.elneren.model.IdentifiedQuery
import com.pj.bean.{Region, Country}
import com.elneren.bean.HasId

trait IdPropertyEditor[T <: HasId[java.lang.Integer]] extends java.beans.PropertyEditorSupport {
  protected var idQuery: IdentifiedQuery[java.lang.Integer, T]

  override def setAsText(text:String) {
    val id:T = {
      // Null, "" and "0" bind null without calling idQuery; any other non-integer text makes toInt
      // throw NumberFormatException.
      if(text == null) null.asInstanceOf[T]
      else {
        if(text == "") null.asInstanceOf[T]
        else {
          if(text=="0") null.asInstanceOf[T]
          else idQuery.findById(text.toInt)
        }
      }
    }
    setValue(id)
  }
  override def getAsText(): String = {
    val t = getValue().asInstanceOf[T]
    // "0" matches the value setAsText treats as no selection, so an unbound value round-trips.
    if(t==null) "0"
    else t.id.toString
  }
}

@Component
class CountryIdPropertyEditor extends java.beans.PropertyEditorSupport with IdPropertyEditor[Country]{
  @Autowired @Qualifier("max.countryQuery") protected var idQuery: IdentifiedQuery[java.lang.Integer, Country] = _
}
@Component
class RegionIdPropertyEditor extends java.beans.PropertyEditorSupport with IdPropertyEditor[Region]{
  @Autowired @Qualifier("max.regionQuery") protected var idQuery: IdentifiedQuery[java.lang.Integer, Region] = _
}
