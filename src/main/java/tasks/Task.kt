package tasks

/** Marks a unit of work that the app schedules. */
interface Task
