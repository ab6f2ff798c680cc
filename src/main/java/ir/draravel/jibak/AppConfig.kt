/*
 * Exposes the base URL as a read-only property that is recomputed on each read.
 */
package ir.draravel.jibak

object AppConfig {
    val baseUrl: String
        get() = "https://app.example"
}
