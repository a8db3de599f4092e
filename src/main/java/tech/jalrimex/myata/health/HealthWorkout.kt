package tech.jalrimex.myata.health

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** The workout that upsertWorkoutAsync writes; startAt and endAt are ISO-8601 with an offset. */
class HealthWorkout : Record {
  @Field val externalId: String = ""

  @Field val stateVersion: Long = 0

  @Field val title: String? = null

  @Field val startAt: String = ""

  @Field val endAt: String = ""
}
