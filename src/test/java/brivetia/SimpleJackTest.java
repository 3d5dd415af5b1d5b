package brivetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/** Calls SimpleJack's handlers outside a battle, on a peer that the test answers for. */
public class SimpleJackTest
{
    /** The peer's getters answer from here; execute() counts getTime up and each setter leaves its argument. */
    private final Map<String, Object> peer = new HashMap<String, Object>();
    private final SimpleJack jack = new SimpleJack();
    private Object[] guns;

    @Before
    public void setUp() throws Exception
    {
        peer.put("getX", 400.0);
        peer.put("getY", 300.0);
        peer.put("getEnergy", 100.0);
        peer.put("getGunCoolingRate", 0.1);
        peer.put("getBattleFieldWidth", 800.0);
        peer.put("getBattleFieldHeight", 600.0);
        peer.put("getTime", 0L);
        jack.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IAdvancedRobotPeer.class},
            (proxy, method, args) -> {
                String name = method.getName();
                if(name.equals("execute"))
                    peer.put("getTime", (Long) peer.get("getTime") + 1);
                else if(args != null && args.length == 1)
                    peer.put(name, args[0]);
                else if(peer.containsKey(name))
                    return peer.get(name);
                Class<?> type = method.getReturnType();
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            }));
        Field field = SimpleJack.class.getDeclaredField("guns");
        field.setAccessible(true);
        guns = (Object[]) field.get(null);
        for(Object gun : guns)
            setAptitude(gun, 0);
    }

    private static Field aptitude(Object gun) throws Exception
    {
        Field field = gun.getClass().getSuperclass().getDeclaredField("aptitude");
        field.setAccessible(true);
        return field;
    }

    private static void setAptitude(Object gun, double value) throws Exception
    {
        aptitude(gun).setDouble(gun, value);
    }

    private static double getAptitude(Object gun) throws Exception
    {
        return aptitude(gun).getDouble(gun);
    }

    /** An enemy straight ahead of our body, which faces north. */
    private void scan(double distance, double heading, double velocity)
    {
        jack.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, distance, Math.toRadians(heading), velocity, false));
    }

    @Test
    public void aWaveCreditsEachGunThatWouldHitOnceAndTheCreditLastsUntilTheBattleEnds() throws Exception
    {
        // A shot at a still enemy 200 away; its wave leaves at tick 1 at speed 11.
        scan(200, 0, 0);
        // Ticks 17 and 18: the wave's next radius, 187 then 198, lies within 35 of the enemy.
        peer.put("getTime", 17L);
        scan(200, 0, 0);
        scan(200, 0, 0);
        // The first Angular gun and the last HeadOn gun aim straight at a still enemy.
        assertEquals(1, getAptitude(guns[0]), 0);
        assertEquals(1, getAptitude(guns[15]), 0);

        jack.onRoundEnded(null);
        assertEquals(1, getAptitude(guns[0]), 0);
        jack.onBattleEnded(null);
        assertEquals(0, getAptitude(guns[0]), 0);
    }

    @Test
    public void theLinearGunLeadsATurningEnemyOnItsOwnAndIsFollowedWhenItHasMostCredit() throws Exception
    {
        setAptitude(guns[1], 1);
        // 300 ahead, crossing left to right at 8 while turning 5 degrees a tick.
        scan(300, 85, 8);
        scan(300, 90, 8);
        // In a straight line a bullet of speed 11 meets it at (318, 300): 46.7 degrees right.
        assertEquals(46.7, Math.toDegrees((Double) peer.get("setTurnGun")), 0.5);
    }

    @Test
    public void theAngularGunLeadsATurningEnemyAlongItsCircle()
    {
        // The enemy of the Linear test, turning on, meets a bullet of speed 11 after 19.7 ticks
        // at (87, 199): 23.7 degrees right. With no credit anywhere the first Angular gun is
        // followed.
        scan(300, 85, 8);
        scan(300, 90, 8);
        assertEquals(23.7, Math.toDegrees((Double) peer.get("setTurnGun")), 0.3);
    }

    @Test
    public void atTheLastEnergyItStillFiresAtAnEnemyWithin50()
    {
        peer.put("getEnergy", 0.1);
        scan(30, 0, 0);
        assertEquals(0.1, peer.get("setFire"));
    }

    @Test
    public void aHitSwervesUpTo15DegreesToEitherSide()
    {
        double mostLeft = 0, mostRight = 0;
        for(int i = 0; i < 200; ++i)
        {
            jack.onHitByBullet(null);
            double right = Math.toDegrees((Double) peer.get("setTurnBody"));
            mostLeft = Math.min(mostLeft, right);
            mostRight = Math.max(mostRight, right);
        }
        assertTrue(mostLeft + " to " + mostRight, mostLeft >= -15 && mostLeft < -5 && mostRight <= 15 && mostRight > 5);
    }
}
