// Stand-in for the host ad SDK's task priorities for scheduled tasks.
package ai.bellalin.prime

enum class TaskPriority {
    FALLBACK
}
