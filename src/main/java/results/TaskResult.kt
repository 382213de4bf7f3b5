/*
 * An immutable record of one task's result, compared by value as a data class.
 */
package results

data class TaskResult(
    val id: Long,
    val taskId: Long,
    val timeOfResult: Long,
    val taskName: String,
    val jobType: String,
    val dataEndpoint: String
)
