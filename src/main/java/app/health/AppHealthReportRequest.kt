/*
 * Pairs aspect states with the hashed user id, using content equality over both.
 * AppHealthMonitor's distinctUntilChanged compares only the aspects.
 */
package app.health

class AppHealthReportRequest(val aspects:List<HealthAspect>, val userId:String){
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is AppHealthReportRequest) return false
        // List equality is element by element in order, so it relies on each aspect's own equals.
        if(aspects != other.aspects) return false
        if(userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = aspects.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppHealthReportRequest(aspects=$aspects, userId=$userId)"
    }
}
