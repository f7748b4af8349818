/*
 * Sends one plain-text message per call, building a new SMTP session each time from the configured
 * host and port. The to, cc and bcc strings each go through setRecipients as strings, so each may
 * hold a comma-separated list of addresses.
 */
package com.rcc.mail

import java.util.Properties
import javax.mail.{Message, Session, Transport}
import javax.mail.internet.{InternetAddress, MimeMessage}
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/** Sends plain-text mail over SMTP; cc and bcc may be null. */
@Component
class Mailer {
  @Value("${smtp.host}") private var host: String = _
  @Value("${smtp.port}") private var port: String = _

  def send(from: String, to: String, cc: String, bcc: String, subject: String, body: String) {
    val props = new Properties
    props.put("mail.smtp.host", host)
    props.put("mail.smtp.port", port)
    val m = new MimeMessage(Session.getInstance(props))
    m.setFrom(new InternetAddress(from))
    m.setRecipients(Message.RecipientType.TO, to)
    if (cc != null) m.setRecipients(Message.RecipientType.CC, cc)
    if (bcc != null) m.setRecipients(Message.RecipientType.BCC, bcc)
    m.setSubject(subject)
    m.setText(body)
    Transport.send(m)
  }
}
