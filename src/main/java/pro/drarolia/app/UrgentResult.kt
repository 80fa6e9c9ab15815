/*
 * Outcome of one automated run: success flag, message, count, account.
 */
package pro.drarolia.app

data class UrgentResult(val ok: Boolean, val text: String, val count: Int, val account: String)
