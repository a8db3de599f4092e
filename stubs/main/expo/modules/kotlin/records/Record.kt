// Stand-in for the Expo modules runtime, which no host runs here: object arguments.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field
