/*
 * Gives any class a commons-logging log named after its runtime class, created on first use.
 */
package com.elneren.util

import org.apache.commons.logging.LogFactory

trait Logger {
  @transient protected lazy val log = LogFactory.getLog(getClass)
}
