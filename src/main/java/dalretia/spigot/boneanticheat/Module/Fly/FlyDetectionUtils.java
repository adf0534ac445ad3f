/*
 * Static heuristics that judge from a player's velocity and the nearby blocks whether the motion
 * looks like flight. isFlyCheat runs shared exemption gates and then combines isSpeedAbnormal,
 * isGravityAbnormal and a hover test, and each of those repeats most of the gates itself. The
 * block predicates also write state: touching a buffer block while grounded starts a 1000 ms
 * window, and isJump over stairs or slabs sets a 3000 ms expiry. The exemption checks at the top
 * of each heuristic read these windows, so an earlier call can exempt a later one. All state lives
 * in static concurrent maps keyed by UUID, and clearAllExemptData wipes it.
 */
package dalretia.spigot.boneanticheat.Module.Fly;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Fly检测工具类
 */
public class FlyDetectionUtils {

    // Fly检测常量
    private static final double MAX_HORIZONTAL_SPEED = 0.6; // 最大水平飞行速度
    /**
     * The speed thresholds are in blocks per tick and are compared with components of
     * Player.getVelocity. MIN_FALL_SPEED is both the sink rate below which airborne motion counts
     * as falling and the lower bound of isJump's replay.
     */
    private static final double MAX_VERTICAL_SPEED = 0.4; // 最大垂直飞行速度
    private static final double MIN_FALL_SPEED = 0.08; // 最小下落速度
    private static final float JUMP_VELOCITY = 0.42F; // 正常跳跃速度
    /**
     * These two drive isJump's replay of a jump, in which each tick's velocity becomes (v - 0.08)
     * * 0.98.
     */
    private static final double GRAVITY = 0.08; // 每tick的重力加速度
    private static final double AIR_DRAG = 0.98; // 每tick的空气阻力系数

    // 缓冲方块免疫时间（毫秒）
    private static final long BUFFER_ITEM_COOLDOWN = 1000;

    // 楼梯/台阶免疫时间限制（毫秒）
    private static final long STAIR_SLAB_EXEMPT_TIME = 3000;

    // 缓冲方块记录触碰时间，用于时间限制功能
    private static final ConcurrentHashMap<UUID, Long> bufferItemTouchTime = new ConcurrentHashMap<>();

    // 楼梯/台阶免疫时间记录
    public static final ConcurrentHashMap<UUID, Long> stairSlabExemptTime = new ConcurrentHashMap<>();

    // 标记玩家是否正在跳跃上楼梯/台阶
    private static final ConcurrentHashMap<UUID, Boolean> isJumpingOnStairSlab = new ConcurrentHashMap<>();

    /**
     * 获取玩家水平移动速度
     */
    public static double getHorizontalSpeed(Player player) {
        // Length in the X-Z plane only; for example, velocity (0.3, y, 0.4) gives 0.5.
        Vector velocity = player.getVelocity();
        return Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
    }

    /**
     * 获取玩家垂直移动速度
     */
    public static double getVerticalSpeed(Player player) {
        return Math.abs(player.getVelocity().getY());
    }

    /**
     * 检查是否存在Speed修改导致的速度问题
     */
    public static boolean isSpeedAbnormal(Player player) {
        // 检查是否处于缓冲方块免疫时间内
        if (isExemptForBufferItems(player)) {
            // Both exemption windows are read before isJump and isOnBufferItem run further down,
            // so a window those calls open here only takes effect on the next call.
            return false;
        }

        // 检查是否在楼梯/台阶免疫时间内
        if (isExemptForStairSlab(player)) {
            return false;
        }

        // 检查是否在飞行状态或有豁免权限
        if (player.isFlying() || player.hasPermission("boneanticheat.exempt.fly")) {
            return false;
        }

        // 检查是否在载具上或已死亡
        if (player.isInsideVehicle() || player.isDead()) {
            return false;
        }

        // 检查是否在水中或液体中
        Block blockBelow = player.getLocation().getBlock();
        // Only the block at the feet is tested for liquid.
        if (blockBelow.isLiquid()) {
            return false;
        }

        // 检查是否在鞘翅飞行
        if (player.isGliding()) {
            return false;
        }

        // 检查是否在床上
        if (player.isSleeping()) {
            return false;
        }

        // 检查是否在攀爬方块上（梯子、藤蔓等），且玩家正在潜行
        if (player.isSneaking() && isOnClimbable(player)) {
            // Ladders, vines, scaffolding and cobwebs exempt the player only while sneaking.
            return false;
        }

        // 检查水平速度是否异常
        double horizontalSpeed = getHorizontalSpeed(player);
        // getVerticalSpeed drops the sign, so falling faster than 0.4 per tick trips the vertical
        // test just as climbing does.
        double verticalSpeed = getVerticalSpeed(player);

        // 正常情况下，水平速度应该在合理范围内
        boolean horizontalAbnormal = horizontalSpeed > MAX_HORIZONTAL_SPEED;

        // 检查垂直速度是否异常
        // 但排除跳跃、缓冲方块和楼梯/台阶情况
        boolean verticalAbnormal = verticalSpeed > MAX_VERTICAL_SPEED
                && !isJump(player)
                && !isOnBufferItem(player)
                && !isOnStairSlab(player);

        // Either axis alone is enough; for example, a horizontal 0.7 flags whatever the vertical
        // value is.
        return horizontalAbnormal || verticalAbnormal;
    }

    /**
     * 检查玩家是否在蜂蜜块附近且正在下落
     */
    public static boolean isNearHoneyBlockWithFall(Player player) {
        if (!isNearHoneyBlock(player)) {
            return false;
        }

        // 获取玩家的速度，特别是Y方向的速度
        Vector velocity = player.getVelocity();
        double downSpeed = velocity.getY();

        // Y方向速度为负（下落中）时返回true
        return downSpeed < 0;
    }

    /**
     * 检查玩家附近是否有蜂蜜块
     */
    public static boolean isNearHoneyBlock(Player player) {
        // A null result means this server's material set has no honey block, so none can be
        // nearby.
        Material honeyBlock = getMaterial("HONEY_BLOCK");
        if (honeyBlock == null)
            return false; // 版本不支持

        // 检查玩家周围是否有蜂蜜块
        for (int x = -1; x <= 1; x++) {
            // Scans a 3 x 4 x 3 box (36 blocks) from two blocks below the feet to one above.
            for (int y = -2; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (player.getLocation().clone().add(x, y, z).getBlock().getType() == honeyBlock) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检查玩家是否在攀爬方块上
     */
    public static boolean isOnClimbable(Player player) {
        // Only the block occupying the feet is checked, not the one underneath.
        Block block = player.getLocation().getBlock();
        Material blockType = block.getType();

        // 检查常见的可攀爬方块
        Material ladder = getMaterial("LADDER");
        Material vine = getMaterial("VINE");
        Material scaffolding = getMaterial("SCAFFOLDING");
        Material cobweb = getMaterial("COBWEB");

        return (ladder != null && blockType == ladder) ||
                (vine != null && blockType == vine) ||
                (scaffolding != null && blockType == scaffolding) ||
                (cobweb != null && blockType == cobweb);
    }

    /**
     * 通用材料获取方法，兼容1.13+和旧版本
     */
    private static Material getMaterial(final String name) {
        // Tries the XSeries XMaterial enum by reflection through the context class loader. Any
        // failure, such as a missing class or an unknown name, falls back to Material.valueOf, and
        // the method returns null if that also fails, which callers read as the material being
        // absent.
        try {
            final Class<?> clazz = Class.forName("com.cryptomorin.xseries.XMaterial", true, Thread.currentThread().getContextClassLoader());
            final Object type = clazz.getMethod("valueOf", String.class).invoke(null, name);
            return (Material) clazz.getMethod("parseMaterial").invoke(type);
        } catch (final Exception ex) { // normal in older versions, don't log it
            try {
                return Material.valueOf(name);
            } catch (Exception ex1) {
                return null;
            }
        }
    }

    /**
     * 检查是否为玩家正常跳跃
     */
    public static boolean isJump(Player player) {
        // 原版MC跳跃初始上升速度约为0.42
        boolean isJump = !player.isOnGround() &&
                player.getVelocity().getY() > JUMP_VELOCITY - 0.05 &&
                player.getVelocity().getY() < JUMP_VELOCITY + 0.05;
        // 之后每tick上升速度按 (v - 0.08) * 0.98 减小，上升和顶点的这些速度同样属于正常跳跃
        for (double v = (JUMP_VELOCITY - GRAVITY) * AIR_DRAG; !isJump && !player.isOnGround() && v > -MIN_FALL_SPEED;
                v = (v - GRAVITY) * AIR_DRAG) {
            // After a first window of 0.37 to 0.47, this replays the jump arc 0.3332, 0.2481,
            // 0.1648, 0.0831, 0.0030, -0.0754 and stops at -0.1523 because it is not above -0.08.
            // Each step accepts a velocity within 0.001, and the loop ends early on a match or
            // when the player is grounded.
            isJump = Math.abs(player.getVelocity().getY() - v) < 0.001;
        }

        // 如果玩家跳跃且下方是楼梯/台阶，标记为跳跃上楼梯
        if (isJump && isOnStairSlab(player)) {
            // 立即设置楼梯/台阶豁免时间
            stairSlabExemptTime.put(player.getUniqueId(),
                    System.currentTimeMillis() + STAIR_SLAB_EXEMPT_TIME);
            // This side effect overwrites any earlier expiry with now plus 3000 ms, so a jump seen
            // during one heuristic exempts every later call for three seconds.
            isJumpingOnStairSlab.put(player.getUniqueId(), true);
        }

        return isJump;
    }

    /**
     * 检查是否存在重力相关的Fly检测异常
     */
    public static boolean isGravityAbnormal(Player player) {
        // 检查是否处于缓冲方块免疫时间内
        if (isExemptForBufferItems(player)) {
            return false;
        }

        // 检查是否在楼梯/台阶免疫时间内
        if (isExemptForStairSlab(player)) {
            return false;
        }

        // 在地面上不应该检查重力
        if (player.isOnGround()) {
            // Each check from here on applies only to airborne players.
            return false;
        }

        // 在飞行状态下不检测重力
        if (player.isFlying()) {
            return false;
        }

        // 在跳跃状态下不检测重力
        if (isJump(player)) {
            // Returning on isJump covers the near-zero apex value 0.0030 and the -0.0754 step of
            // the jump arc, which the final test (above -0.08) would otherwise flag.
            return false;
        }

        // 检查是否在水中或液体中
        Block blockBelow = player.getLocation().getBlock();
        if (blockBelow.isLiquid()) {
            return false;
        }

        // 检查是否在鞘翅飞行
        if (player.isGliding()) {
            return false;
        }

        // 检查是否在床上
        if (player.isSleeping()) {
            return false;
        }

        // 检查是否在攀爬方块上（梯子、藤蔓等），且玩家正在潜行
        if (player.isSneaking() && isOnClimbable(player)) {
            return false;
        }

        // 检查Y方向速度是否异常（悬浮），缓冲方块和楼梯/台阶上不检测
        // 在空中时，Y方向速度应该是负数（下落）而不是正数（上升）
        return player.getVelocity().getY() > -MIN_FALL_SPEED
                && !isOnBufferItem(player)
                && !isOnStairSlab(player);
    }

    /**
     * 检查综合Fly作弊行为
     */
    public static boolean isFlyCheat(Player player) {
        // 检查是否处于缓冲方块免疫时间内
        if (isExemptForBufferItems(player)) {
            return false;
        }

        // 检查是否在楼梯/台阶免疫时间内
        if (isExemptForStairSlab(player)) {
            return false;
        }

        // 检查是否有飞行豁免权限
        if (player.hasPermission("boneanticheat.exempt.fly")) {
            return false;
        }

        // 检查是否在载具上或已死亡
        if (player.isInsideVehicle() || player.isDead()) {
            return false;
        }

        // 检查是否在地面
        if (player.isOnGround()) {
            // Because of this gate, all three sub-tests below run only while the player is
            // airborne.
            return false;
        }

        // 检查是否在水中
        Block blockBelow = player.getLocation().getBlock();
        if (blockBelow.isLiquid()) {
            return false;
        }

        // 检查是否在鞘翅飞行
        if (player.isGliding()) {
            return false;
        }

        // 检查是否在床上
        if (player.isSleeping()) {
            return false;
        }

        // 检查是否在攀爬方块上（梯子、藤蔓等），且玩家正在潜行
        if (player.isSneaking() && isOnClimbable(player)) {
            return false;
        }

        // 检查各种Fly异常
        boolean speedCheat = isSpeedAbnormal(player);
        // Each sub-check repeats its own gates and may open exemption windows as a side effect.
        // The hover test flags a vertical speed strictly between -0.01 and 0.01, such as 0.005,
        // except when it matches the jump arc or the player is over a buffer block, stair or slab.
        boolean gravityCheat = isGravityAbnormal(player);

        // 玩家处于悬浮状态（Y轴速度接近0且不在地面）
        boolean hoverCheat = player.getVelocity().getY() > -0.01 &&
                player.getVelocity().getY() < 0.01 &&
                !isJump(player) &&
                !isOnBufferItem(player) &&
                !isOnStairSlab(player);

        // 如果任何一项检测异常，则判定为Fly作弊
        return speedCheat || gravityCheat || hoverCheat;
    }

    /**
     * 检查玩家是否在缓冲物品上
     */
    public static boolean isOnBufferItem(Player player) {
        // Probes two points, 0.1 below the feet and a full block below, so a block is matched
        // whether it is being stood on or lies just under the player.
        Block blockBelow = player.getLocation().clone().add(0, -0.1, 0).getBlock();
        Block blockUnder = player.getLocation().clone().add(0, -1, 0).getBlock();
        Material blockBelowType = blockBelow.getType();
        Material blockUnderType = blockUnder.getType();

        Material slimeBlock = getMaterial("SLIME_BLOCK");
        Material honeyBlock = getMaterial("HONEY_BLOCK");
        Material hayBlock = getMaterial("HAY_BLOCK");
        Material weepingVines = getMaterial("WEEPING_VINES");
        Material twistingVines = getMaterial("TWISTING_VINES");

        // 检查是否在史莱姆块上
        boolean isSlimeBlock = slimeBlock != null &&
                (blockBelowType == slimeBlock || blockUnderType == slimeBlock);

        // 检查是否在蜂蜜块上
        boolean isHoneyBlock = honeyBlock != null &&
                (blockBelowType == honeyBlock || blockUnderType == honeyBlock);

        // 检查是否在床上
        boolean isBed = isBedBlock(blockBelowType) || isBedBlock(blockUnderType);

        // 检查是否在干草块上
        boolean isHayBlock = hayBlock != null &&
                (blockBelowType == hayBlock || blockUnderType == hayBlock);

        // 检查是否在垂泪藤或缠怨藤上
        boolean isVines = (weepingVines != null && blockBelowType == weepingVines) ||
                (twistingVines != null && blockBelowType == twistingVines);

        // Vines count only at the upper probe, while every other buffer type counts at either
        // probe.
        boolean isBuffer = isSlimeBlock || isHoneyBlock || isBed || isHayBlock || isVines;

        // 记录触碰时间，用于后续检查
        if (isBuffer && player.isOnGround()) {
            // The touch time is recorded only while grounded, which starts or refreshes the 1000
            // ms window read by isExemptForBufferItems.
            bufferItemTouchTime.put(player.getUniqueId(), System.currentTimeMillis());
        }

        return isBuffer;
    }

    /**
     * 检查玩家是否在楼梯或台阶上
     */
    public static boolean isOnStairSlab(Player player) {
        // The match is a substring test on the enum name, so any material whose name contains
        // STAIR or SLAB counts.
        Block blockBelow = player.getLocation().clone().add(0, -0.1, 0).getBlock();
        Block blockUnder = player.getLocation().clone().add(0, -1, 0).getBlock();
        Material blockBelowType = blockBelow.getType();
        Material blockUnderType = blockUnder.getType();

        // 检查是否在楼梯上
        boolean isStair = blockBelowType.name().contains("STAIR") ||
                blockUnderType.name().contains("STAIR");

        // 检查是否在台阶上
        boolean isSlab = blockBelowType.name().contains("SLAB") ||
                blockUnderType.name().contains("SLAB");

        // 站在楼梯/台阶上时设置标记
        if ((isStair || isSlab) && player.isOnGround()) {
            // Standing on a stair or slab sets only the flag; the timed exemption comes solely
            // from isJump.
            isJumpingOnStairSlab.put(player.getUniqueId(), true);
        }

        return isStair || isSlab;
    }

    /**
     * 检查是否是床方块
     */
    private static boolean isBedBlock(Material material) {
        if (material == null) return false;
        String name = material.name();
        // Matches colored bed names ending in _BED as well as the single BED and BED_BLOCK names.
        return name.endsWith("_BED") || name.equals("BED") || name.equals("BED_BLOCK");
    }

    /**
     * 检查缓冲物品免疫时间
     */
    public static boolean isExemptForBufferItems(Player player) {
        // Measured from the last grounded touch: an elapsed time of exactly 1000 ms is still
        // exempt, and 1001 ms removes the record.
        if (!bufferItemTouchTime.containsKey(player.getUniqueId())) {
            return false;
        }

        long touchTime = bufferItemTouchTime.get(player.getUniqueId());
        long currentTime = System.currentTimeMillis();

        // 超过免疫时间则移除记录
        if (currentTime - touchTime > BUFFER_ITEM_COOLDOWN) {
            bufferItemTouchTime.remove(player.getUniqueId());
            return false;
        }

        return true;
    }

    /**
     * 检查楼梯/台阶免疫时间
     */
    public static boolean isExemptForStairSlab(Player player) {
        if (!stairSlabExemptTime.containsKey(player.getUniqueId())) {
            return false;
        }

        long exemptEndTime = stairSlabExemptTime.get(player.getUniqueId());
        long currentTime = System.currentTimeMillis();

        // 如果超过免疫时间，移除记录
        if (currentTime > exemptEndTime) {
            // Expiry also clears the jump flag, so both stair records disappear together.
            stairSlabExemptTime.remove(player.getUniqueId());
            // 同时移除跳跃上楼梯/平台标记
            isJumpingOnStairSlab.remove(player.getUniqueId());
            return false;
        }

        return true;
    }

    /**
     * 清理所有免疫数据
     */
    public static void clearAllExemptData(Player player) {
        // Removes all three per-player records, so no exemption window or flag carries over.
        bufferItemTouchTime.remove(player.getUniqueId());
        stairSlabExemptTime.remove(player.getUniqueId());
        isJumpingOnStairSlab.remove(player.getUniqueId());
    }

    /**
     * 检查玩家是否有跳跃上楼梯/台阶标记
     */
    public static boolean isJumpingOnStairSlabFlag(Player player) {
        return isJumpingOnStairSlab.getOrDefault(player.getUniqueId(), false);
    }

    /**
     * 重置楼梯/台阶跳跃标记
     */
    public static void resetStairSlabJumpFlag(Player player) {
        // Stores false rather than removing the entry; isJumpingOnStairSlabFlag reads false in
        // both cases.
        isJumpingOnStairSlab.put(player.getUniqueId(), false);
    }
}
