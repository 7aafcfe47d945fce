/*
 * Wraps a list of Structuredmessage values as one KivType.
 */
package kiv.util

case class Structuredmessages(thestructuredmessages: List[Structuredmessage]) extends KivType
