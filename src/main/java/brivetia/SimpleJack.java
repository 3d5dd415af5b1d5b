/*
 * A Robocode AdvancedRobot that wanders with a pluggable steering pattern, keeps its radar on one
 * enemy and picks among a fixed set of guns by a running score. Each scan records an enemy spot
 * and checks earlier virtual waves against the enemy's new position, crediting every gun whose own
 * angle would have hit. It then asks every gun for an angle, turns toward the best-scored one,
 * fires, and opens a new wave that holds each gun's absolute angle. The run loop steers, sweeps
 * the radar when a tick passes with no scan, turns back from walls and drops waves that have swept
 * the whole field.
 */
package brivetia;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public class SimpleJack extends AdvancedRobot
{

    /**
     * Plain 2D vector; x grows east and y grows north, matching Robocode's field.
     */
    private static class Vector2d
    {
        public Vector2d(double x, double y)
        {
            this.x = x;
            this.y = y;
        }

        public double x, y;

        /**
         * Returns sqr itself when it is not positive, so a zero vector gives 0 without calling
         * sqrt.
         */
        public double magnitude()
        {
            double sqr = x * x + y * y;
            if(sqr > 0) return Math.sqrt(sqr);
            else return sqr;
        }

        public Vector2d minus(Vector2d r) { return new Vector2d(x - r.x, y - r.y); }
        public Vector2d plus(Vector2d r) { return new Vector2d(x + r.x, y + r.y); }
        public Vector2d times(double r) { return new Vector2d(x * r, y * r); }
        public Vector2d dividedBy(double r) { return new Vector2d(x / r, y / r); }
        /**
         * The result is not normalised. Called on (0,1) it turns r into a compass heading, degrees
         * clockwise from north: r=(1,1) gives 90-45=45.
         */
        public double angleTo(Vector2d r) { return Math.toDegrees(Math.atan2(y, x) - Math.atan2(r.y, r.x)); }
    }

    /**
     * A virtual bullet front: a circle from pos, growing by speed each tick since time, with
     * solutions mapping each still-unscored gun to its absolute firing angle and target holding
     * the absolute bearing to the enemy at firing.
     */
    private static class Wave
    {
        public Vector2d pos;
        public double speed;
        public double distance;
        public long time;
        public double target;
        public double targetEscape;
        public String targetName;
        public boolean breaking;
        public Map<Gun, Double> solutions;
    }

    /**
     * position is relative to the robot's heading at scan time, since it is built from the bearing
     * alone.
     */
    private static class EnemySpot
    {
        public EnemySpot(long time, Vector2d position, double heading, double velocity)
        {
            this.time = time; this.position = position; this.heading = heading; this.velocity = velocity;
        }

        public long time;
        public Vector2d position;
        public double heading;
        public double velocity;
    }

    private static class FiringSolution
    {
        double angle;
    }

    private static abstract class Gun
    {
        public abstract FiringSolution process(SimpleJack jack, ScannedRobotEvent e, double firepower);
        public abstract void registerBreak(Wave wave, double angle);
        public abstract String getName();
        /**
         * Count of virtual hits. guns is static, so this carries from round to round until
         * onBattleEnded zeroes it.
         */
        public double aptitude = 0;
    }

    /**
     * Predicts where the enemy will be, either turning at its last per-scan heading change or,
     * with linear set, in a straight line. With randomFract set it scales the predicted
     * displacement by a random factor.
     */
    private static class AngularGun extends Gun
    {
        private double randomFract = 0;
        private double randomRange;
        private boolean linear = false;
        private static Map<Long, Vector2d> cache = new HashMap<Long, Vector2d>();

        public AngularGun()
        {
        }

        public AngularGun(boolean linear)
        {
            this.linear = linear;
        }

        public AngularGun(double randomFract, double randomRange)
        {
            this.randomFract = randomFract;
            this.randomRange = randomRange;
        }

        @Override
        public FiringSolution process(SimpleJack jack, ScannedRobotEvent e, double firepower)
        {
            // Spots are newest first and onScannedRobot has already added the current scan, so
            // index 1 is the previous scan and deltaHeading is the heading change per scan.
            LinkedList<EnemySpot> spots = jack.positions.get(jack.target);
            Double oldHeading = spots.isEmpty() ? null : spots.get(spots.size() > 1 ? 1 : 0).heading;
            double newHeading = e.getHeading();
            double deltaHeading = oldHeading == null ? 0 : newHeading - oldHeading;
            Vector2d source = new Vector2d(jack.getX(), jack.getY());
            Vector2d target = jack.getPosition(source, e.getDistance(), e.getBearing());
            // Enemy heading relative to this robot's heading, the frame relPos and vel are also
            // in.
            newHeading = Utils.normalRelativeAngleDegrees(e.getHeading() - jack.getHeading());
            Vector2d relPos = target.minus(source);
            Vector2d vel = jack.getEnemyVelocity(spots);
            long time = jack.getTime();
            // The cache is static, so every AngularGun with linear off shares one aim point per
            // tick; whichever runs first computes it, and later ones reuse it whatever the
            // firepower passed in. The Linear gun computes its own on every tick.
            Vector2d aimPos = linear ? null : cache.get(time);
            if(aimPos == null)
            {
                aimPos = jack.aimPos(relPos, vel, newHeading, linear ? 0 : deltaHeading, 20 - firepower * firepower);
                if(!linear)
                {
                    cache.clear();
                    cache.put(time, aimPos);
                }
            }
            if(randomFract != 0)
            {
                // Scales only the predicted displacement by a factor in [randomFract-randomRange,
                // randomFract+randomRange]: (0.5, 0.5) gives 0 to 1 of the full lead, (0.9, 0)
                // exactly 0.9.
                aimPos = aimPos
                    .minus(relPos)
                    .times((randomFract - randomRange) + (randomRange * Math.random() * 2))
                    .plus(relPos);
            }
            // Robot-relative heading to the aim point; onScannedRobot adds the body heading to get
            // an absolute angle.
            double angle = new Vector2d(0, 1).angleTo(aimPos);

            FiringSolution solution = new FiringSolution();
            solution.angle = angle;
            return solution;
        }

        @Override
        public void registerBreak(Wave wave, double angle)
        {
        }

        @Override
        public String getName()
        {
            if(linear) return "Linear";
            return "Angular" + (randomFract != 0 ? " - " + randomFract : "");
        }
    }

    /**
     * Aims straight at the enemy plus a random offset whose size is between minSpread and
     * maxSpread times the escape angle, on either side; (0, 0) is pure head-on.
     */
    private static class HeadOnGun extends Gun
    {
        private double minSpread;
        private double maxSpread;
        private double randomSpread = 0;

        public HeadOnGun(double minSpread, double maxSpread)
        {
            this.minSpread = minSpread;
            this.maxSpread = maxSpread;
        }

        @Override
        public FiringSolution process(SimpleJack jack, ScannedRobotEvent e, double firepower)
        {
            Vector2d source = new Vector2d(jack.getX(), jack.getY());
            Vector2d target = jack.getPosition(source, e.getDistance(), e.getBearing());
            Vector2d relPos = target.minus(source);
            if(jack.getEnergy() < 10)
                firepower = Rules.MIN_BULLET_POWER;
            double angle = new Vector2d(0, 1).angleTo(relPos);
            double bulletSpeed = 20 - firepower * firepower;
            // maxDistance over the range cancels the range, so the spread depends only on bullet
            // speed: at firepower 3 the speed is 11 and the angle is atan(8.08 / 11), about 36
            // degrees.
            double maxDistance = Rules.MAX_VELOCITY * (relPos.magnitude() / bulletSpeed) * 1.01;
            Vector2d maxOfs = new Vector2d(maxDistance, relPos.magnitude());
            double spread = new Vector2d(0, 1).angleTo(maxOfs);
            double random = (Math.random() * 2) - 1;
            // randomSpread is the pending offset, drawn now only if none is pending. It is redrawn
            // only when firepower is positive, so while the gun cools the aim keeps the same
            // offset. Example: random 0.4 with (0.5, 1.05) gives 0.4*0.55+0.5 = 0.72 of the
            // spread.
            randomSpread = randomSpread == 0 ? (random * (maxSpread - minSpread) + Math.signum(random) * minSpread) * spread : randomSpread;
            angle += randomSpread;

            FiringSolution solution = new FiringSolution();
            solution.angle = angle;
            if(firepower > 0)
                randomSpread = (random * (maxSpread - minSpread) + Math.signum(random) * minSpread) * spread;
            return solution;
        }

        @Override
        public void registerBreak(Wave wave, double angle)
        {
        }

        @Override
        public String getName()
        {
            return String.format("HeadOn %s - %s", minSpread, maxSpread);
        }
    }

    /**
     * Same offset scheme as HeadOnGun, but the band is learned from where enemies actually turned
     * out to be.
     */
    private static class AdaptiveGun extends Gun
    {
        private double minSpread = 0;
        private double maxSpread = 1;
        private double averageSpread = 0;
        private long numSpreads = 0;
        private double randomSpread = 0;

        @Override
        public FiringSolution process(SimpleJack jack, ScannedRobotEvent e, double firepower)
        {
            Vector2d source = new Vector2d(jack.getX(), jack.getY());
            Vector2d target = jack.getPosition(source, e.getDistance(), e.getBearing());
            Vector2d relPos = target.minus(source);
            if(jack.getEnergy() < 10)
                firepower = Rules.MIN_BULLET_POWER;
            double angle = new Vector2d(0, 1).angleTo(relPos);
            double bulletSpeed = 20 - firepower * firepower;
            double maxDistance = Rules.MAX_VELOCITY * (relPos.magnitude() / bulletSpeed) * 1.01;
            Vector2d maxDest = new Vector2d(maxDistance, relPos.magnitude());
            double spread = new Vector2d(0, 1).angleTo(maxDest);
            double random = (Math.random() * 2) - 1;
            randomSpread = randomSpread == 0 ? (random * (maxSpread - minSpread) + Math.signum(random) * minSpread) * spread : randomSpread;
            angle += randomSpread;

            FiringSolution solution = new FiringSolution();
            solution.angle = angle;
            if(firepower > 0)
                randomSpread = (random * (maxSpread - minSpread) + Math.signum(random) * minSpread) * spread;
            return solution;
        }

        @Override
        public void registerBreak(Wave wave, double angle)
        {
            // Adds how far the enemy moved off the firing bearing, as a fraction of the escape
            // angle, with that angle floored at 0.1. It is called on each scan while a wave is
            // near the enemy, so one wave can add several samples. The band becomes that mean plus
            // or minus 0.2.
            averageSpread += Math.abs(Utils.normalRelativeAngleDegrees(wave.target - angle)) / Math.max(0.1, wave.targetEscape);
            ++numSpreads;
            minSpread = averageSpread / numSpreads - 0.2;
            maxSpread = averageSpread / numSpreads + 0.2;
        }

        @Override
        public String getName()
        {
            return String.format("Adaptive %s - %s (%s)", minSpread, maxSpread, averageSpread / numSpreads);
        }
    }


    /**
     * Order matters: on equal aptitude the earlier gun wins, so the full AngularGun is the
     * default.
     */
    private static Gun[] guns = {
        new AngularGun(),
        new AngularGun(true),
        new AngularGun(0.5, 0.5),
        new AngularGun(0.901, 0.1),
        new AngularGun(0.9, 0),
        new AngularGun(0.95, 0),
        new AngularGun(0.951, 0.1),
        new AngularGun(0.85, 0),
        new AngularGun(0.851, 0.1),
        new AdaptiveGun(),
        new HeadOnGun(0, 0),
        new HeadOnGun(0.01, 1.05),
        new HeadOnGun(0, .5),
        new HeadOnGun(0.5, 1.05),
        new HeadOnGun(0.3, .6),
        new HeadOnGun(0, 0)
    };
    /**
     * Open virtual waves, pruned both in breakWaves and in onScannedRobot.
     */
    private List<Wave> waves = new ArrayList<Wave>();
    private Gun lastGun = null;

    private String target = null;
    /**
     * Ticks since the last scan; onScannedRobot sets it to 0. It starts above 0 so the radar
     * sweeps from the first tick.
     */
    private int saw = 10;
    private int missed = 0;
    private int sweep = 20;
    private boolean isRight = true;
    private boolean isFwd = true;
    private int bullets = 0;
    /**
     * Per enemy, recent spots newest first.
     */
    private Map<String, LinkedList<EnemySpot>> positions = new HashMap<String, LinkedList<EnemySpot>>();
    private Movement movement;

    /**
     * Steering strategy polled once per tick by run; wallHit flips its direction.
     */
    private static interface Movement
    {
        double getTurnRight();

        boolean isFwd();

        void wallHit();
    }

    private static class RandomMovement implements Movement
    {
        private boolean isRight = false;
        private boolean isFwd = true;

        @Override
        public double getTurnRight()
        {
            // Per call, a 1% chance to reverse and a 5% chance to switch turn side; the turn
            // itself is 0 to 10 degrees.
            if(Math.random() > 0.99) isFwd = !isFwd;
            if(Math.random() > 0.95) isRight = !isRight;
            return Math.random() * 10 * (isRight ? 1 : -1);
        }

        @Override
        public boolean isFwd()
        {
            return isFwd;
        }

        @Override
        public void wallHit()
        {
            isFwd = !isFwd;
        }
    }

    /**
     * Alternates legs: a random turn in [-45, 45) handed out at most 10 degrees per call, then a
     * distance in [50, 250) drained by up to 8 per call, then a new leg in the opposite direction.
     */
    private static class ZigMovement implements Movement
    {

        private boolean isFwd = true;
        private double dist = 0;
        private double turn = 0;

        @Override
        public double getTurnRight()
        {
            // A negative turn is returned whole in one call, since min(10, turn) is then turn
            // itself.
            double steer = Math.min(10, turn);
            turn -= steer;
            if(steer <= 0.001 && dist <= 0.001)
            {
                turn = Math.random() * 90 - 45;
                dist = Math.random() * 200 + 50;
                isFwd = !isFwd;
            }
            // dist only decides when the next leg starts; how far the robot moves is set by the
            // caller.
            double go = steer <= 0.001 ? Math.min(8, dist) : 0;
            dist -= go;
            return steer;
        }

        @Override
        public boolean isFwd()
        {
            return isFwd;
        }

        @Override
        public void wallHit()
        {
            isFwd = !isFwd;
        }
    }

	public void run()
	{
		setColors(Color.black,Color.red,Color.white); // body,gun,radar
		setBulletColor(Color.yellow);
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);

        movement = new RandomMovement();

		while(true)
		{
            // Turn left by minus (steer + remaining), that is, right by the new steer added to the
            // turn still pending.
            setTurnLeft(-movement.getTurnRight() - getTurnRemaining());
            isFwd = movement.isFwd();
			// Since saw is incremented after this check and scans reset it during execute, the
			// sweep only runs after a whole tick passes without a scan.
			if(saw > 0)
			{
				setTurnRadarLeft(sweep * 2);
                setTurnGunLeft(sweep);
			}
            ++saw;
            Vector2d src = new Vector2d(getX(), getY());
            int prox = 30;
            // Only look ahead for walls while not already near one
            if(src.x >= prox && src.x <= getBattleFieldWidth() - prox && src.y >= prox && src.y <= getBattleFieldHeight() - prox)
            {
                // Projects one move of 32 units along the heading plus half the pending turn; if
                // that lands within 30 of a wall, the direction flips. Skipping this while already
                // inside the margin keeps it from flipping on every tick.
                Vector2d dst = getPosition(src, 32 * (isFwd ? 1 : -1), getHeading() + getTurnRemaining() * 0.5);
                if(dst.x < prox || dst.x > getBattleFieldWidth() - prox || dst.y < prox || dst.y > getBattleFieldHeight() - prox)
                {
                    movement.wallHit();
                    isFwd = movement.isFwd();
                }
            }

            breakWaves();

            setAhead(32 * (isFwd ? 1 : -1));
			execute();
		}

	}

    /**
     * Drops waves whose radius has reached every corner, meaning the circle covers the whole field
     * and can no longer meet anyone.
     */
    private void breakWaves()
    {
        double width = getBattleFieldWidth();
        double height = getBattleFieldHeight();
        Vector2d[] corners = new Vector2d[] {
            new Vector2d(0, 0),
            new Vector2d(width, 0),
            new Vector2d(0, height),
            new Vector2d(width, height)
        };
        List<Wave> broken = new ArrayList<Wave>();
        for (Wave wave : waves)
        {
            wave.distance = wave.speed * (getTime() - wave.time);
            boolean out = true;
            for (Vector2d corner : corners)
            {
                if(wave.distance <= wave.pos.minus(corner).magnitude())
                {
                    out = false;
                    break;
                }
            }
            if(out)
            {
                broken.add(wave);
            }
        }
        for (Wave wave : broken)
        {
            waves.remove(wave);
        }
    }

    /**
     * Needs at least one spot; onScannedRobot always adds one before any gun runs.
     */
    private Vector2d getEnemyVelocity(LinkedList<EnemySpot> spots)
    {
        return getPosition(new Vector2d(0, 0), spots.get(0).velocity, spots.get(0).heading - getHeading());
    }

    public void onScannedRobot(ScannedRobotEvent e)
	{
        Vector2d source = new Vector2d(getX(), getY());
        Vector2d target = getPosition(source, e.getDistance(), e.getBearing());
        double heading = getHeading();
        // Turns the radar straight onto the enemy's absolute bearing; if the enemy leaves the
        // beam, saw grows and run sweeps again.
        setTurnRadarRight(Utils.normalRelativeAngleDegrees(e.getBearing() + (heading - getRadarHeading())));

        this.target = e.getName();

        LinkedList<EnemySpot> spots = positions.get(this.target);
        long time = getTime();
        // A gap of more than 10 ticks starts a fresh history, so deltaHeading never spans a long
        // unseen stretch.
        if(spots == null || time - spots.get(0).time > 10)
        {
            spots = new LinkedList<EnemySpot>();
            positions.put(this.target, spots);
        }
        spots.add(0, new EnemySpot(time, target, e.getHeading(), e.getVelocity()));

        // From here target is the enemy's absolute field position, not the robot-relative one
        // stored in the spot.
        target = getPosition(source, e.getDistance(), e.getBearing() + heading);
        List<Wave> broken = new ArrayList<Wave>();
        for (Wave wave : waves)
        {
            if(!e.getName().equals(wave.targetName))
                continue;
            wave.distance = wave.speed * (time - wave.time);
            // Gap between the wave radius one tick ahead and the enemy's distance from the wave
            // origin.
            double distanceToTarget = Math.abs(wave.distance + wave.speed - target.minus(wave.pos).magnitude());
            if(distanceToTarget < 35)
            {
                // Only a wave that came within 10 is marked breaking; it is removed once the gap
                // grows past 35 again. Others wait for breakWaves.
                if(distanceToTarget < 10)
                    wave.breaking = true;
                for (Gun gun : guns)
                {
                    Double solution = wave.solutions.get(gun);
                    if(solution != null)
                    {
                        double angle = new Vector2d(0, 1).angleTo(target.minus(wave.pos));
                        gun.registerBreak(wave, angle);
                        // Where this gun's virtual bullet would be at that radius; a box 18 either
                        // side of the enemy counts as a hit. The gun is then removed from the wave
                        // so it is credited at most once.
                        Vector2d bullet = getPosition(wave.pos, wave.distance + wave.speed, solution);
                        if(bullet.x > target.x - 18 && bullet.y > target.y - 18 && bullet.x < target.x + 18 && bullet.y < target.y + 18)
                        {
                            wave.solutions.remove(gun);
                            gun.aptitude += 1;
                        }
                    }
                }
            }
            else
            {
                if(wave.breaking)
                {
                    broken.add(wave);
                }
            }
        }
        for (Wave wave : broken)
        {
            waves.remove(wave);
        }

        FiringSolution solution = null;
        Gun preferred = null;
        double aptitude = 0;
        Wave wave = new Wave();
        // The bullet leaves on the next tick, after the move made by the execute below, hence time
        // + 1 and the later reset of pos.
        wave.time = time + 1;
        wave.solutions = new HashMap<Gun, Double>();
        wave.distance = 0;
        wave.pos = source;
        wave.speed = 0;
        wave.target = e.getBearing() + heading;
        wave.targetName = e.getName();

        // 3 normally, 0.1 under 10 energy, 0 when the gun will still be hot next tick or when
        // firing would spend all energy beyond point-blank range. At 0 the guns still aim but
        // nothing is fired or recorded.
        double firepower = Rules.MAX_BULLET_POWER;

        if(getEnergy() < 10)
            firepower = Rules.MIN_BULLET_POWER;
        if(getGunHeat() > getGunCoolingRate())
            firepower = 0;
        if(getEnergy() <= firepower && e.getDistance() > 50)
            firepower = 0;

        for (Gun gun : guns)
        {
            FiringSolution sol = gun.process(this, e, firepower);
            if(sol != null)
            {
                // Keeps the first gun, then switches only on strictly higher aptitude: Angular 3,
                // Linear 3, Adaptive 5 picks Adaptive.
                if(solution == null || gun.aptitude > aptitude)
                {
                    solution = sol;
                    aptitude = gun.aptitude;
                    preferred = gun;
                }
                if(firepower <= 0) continue;
                double speed = 20 - firepower * firepower;
                // All guns get the same firepower here, so every solution shares one bullet speed
                // and one wave radius.
                if(!(wave.speed > 0) || wave.speed == speed)
                {
                    wave.solutions.put(gun, Utils.normalRelativeAngleDegrees(sol.angle + heading));
                    wave.speed = speed;
                }
            }
        }

        saw = 0;

        if(solution == null) return;

        // Gun angle relative to the body, taken from the gun heading relative to the body heading.
        double adjust = Utils.normalRelativeAngleDegrees(solution.angle - (getGunHeading() - heading));
        setTurnGunRight(adjust);

        if(firepower <= 0) return;

        // targetEscape is computed in the head-on spread's form for AdaptiveGun to divide by.
        if(wave.speed > 0 && !wave.solutions.isEmpty())
        {
            double maxDistance = Rules.MAX_VELOCITY * (target.magnitude() / wave.speed) * 1.01;
            Vector2d maxOfs = new Vector2d(maxDistance, target.magnitude());
            wave.targetEscape = new Vector2d(0, 1).angleTo(maxOfs);

            waves.add(wave);
        }

        if(preferred != lastGun)
        {
            lastGun = preferred;
        }

        ++bullets;

        setTurnRight(0);
        setAhead(32 * (isFwd ? 1 : -1));
        // Ending the turn here lets the move and gun turn happen first; setFire then fires on the
        // next tick from the new position that wave.pos records.
        execute();

        setFire(firepower);

        wave.pos = new Vector2d(getX(), getY());
	}

    /**
     * heading is in degrees clockwise from north: heading 90, distance 10 from (0,0) gives (10,0).
     */
    private Vector2d getPosition(Vector2d source, double distance, double heading)
    {
        double angle = Math.toRadians(heading);
        return new Vector2d(source.x + Math.sin(angle) * distance, source.y + Math.cos(angle) * distance);
    }

    private Vector2d aimPos(Vector2d p, Vector2d v, double heading, double turn, double speed)
    {
        // Below speed 1 the enemy is treated as stationary and its current position is returned.
        if(v.magnitude() < 1) return p;
        Vector2d Pt;
        if(Math.abs(turn) < 0.001)
            Pt = linearIntercept(p, v, speed);
        else
            Pt = angularIntercept(p, v, heading, turn, speed);
        return Pt;
    }

    /**
     * Fixed-point search: starting from the straight-line flight time, it simulates the enemy
     * turning by turn then moving at constant speed each tick. It then resets t to the bullet
     * flight time to that point, repeating 100 times.
     */
    private Vector2d angularIntercept(Vector2d p, Vector2d v, double heading, double turn, double speed)
    {
        double t = p.magnitude() / speed;
        Vector2d Pt = new Vector2d(p.x, p.y);
        for(int i = 0; i < 100; ++i)
        {
            Pt.x = p.x;
            Pt.y = p.y;
            double dist = Math.sqrt(v.x * v.x + v.y * v.y);
            double Ht = heading;
            for(int j = 1; j <= t; ++j)
            {
                // Whole ticks take step 1; the last pass moves only the fractional part t - j.
                double step = Math.min(1, t - j);
                Ht = Utils.normalRelativeAngleDegrees(Ht + turn * step);
                Pt = getPosition(Pt, dist * step, Ht);
            }
            t = Pt.magnitude() / speed;
        }
        return Pt;
    }

    private Vector2d linearIntercept(Vector2d p, Vector2d v, double speed)
    {
        double t = timeOfIntercept(p, v, speed);
        return new Vector2d(p.x + t*v.x, p.y + t*v.y);
    }

    /**
     * Solves |p + v t| = s t, a quadratic in t with a = v.v - s*s, b = 2 p.v and c = p.p. With no
     * real root it returns 0, meaning aim at the current position.
     */
    private double timeOfIntercept(Vector2d p, Vector2d v, double s)
    {
        double a = v.x*v.x + v.y*v.y - s*s;
        double b = 2 * (p.x * v.x + p.y * v.y);
        double c = p.x*p.x + p.y*p.y;
        double d = b*b - 4*a*c;
        if (d < 0)
            return 0;
        double dRoot = Math.sqrt(d);
        // With a slower enemy, a < 0 and c > 0, so dRoot exceeds |b| and (-b - dRoot)/(2a) is the
        // positive root. Example: p=(0,100), v=(8,0), s=11 gives a=-57, b=0, dRoot≈1510 and
        // t≈13.25, aiming at (106,100).
        return (-b + (b < dRoot ? -dRoot : dRoot)) / (2*a);
    }

	public void onHitByBullet(HitByBulletEvent e)
	{
        // A random swerve of up to 15 degrees to either side.
        double steer = Math.random() * 30 - 15;
        setTurnLeft(steer);
	}

	public void onHitWall(HitWallEvent e)
	{
        movement.wallHit();
        isFwd = movement.isFwd();
	}

    public void onBulletMissed(BulletMissedEvent e)
    {
        ++missed;
        --bullets;
        // After more than 10 misses in a row, missed restarts at minus the bullets still in
        // flight.
        if(missed > 10)
            missed = -bullets;
    }

    public void onBulletHit(BulletHitEvent e)
    {
        missed = 0;
        --bullets;
    }

    public void onBulletHitBullet(BulletHitBulletEvent e)
    {
        --bullets;
    }

    public void onRoundEnded(RoundEndedEvent e)
    {
        bullets = 0;
        missed = 0;
        // getTime restarts each round, so a kept spot from a later tick would give a negative gap
        // and its stale list would be reused.
        positions.clear();
    }

    /**
     * Points gun and radar along the body, then rocks back and forth with blocking moves.
     */
    public void onWin(WinEvent e)
    {
        setTurnGunRight(getHeading() - getGunHeading());
        setTurnRight(0);
        setTurnRadarRight(getHeading() - getRadarHeading());
        ahead(4);
        ahead(-4);
        ahead(4);
        ahead(-4);
        ahead(4);
        ahead(-4);
    }

    /**
     * Aptitude survives across rounds through the static guns array; each battle starts from zero.
     */
    public void onBattleEnded(BattleEndedEvent e)
    {
        for(Gun gun : guns)
            gun.aptitude = 0;
    }

}
