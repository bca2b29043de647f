package net.meltavo.dynamicskins.client.cache;

import java.util.Optional;
import java.util.UUID;

import net.meltavo.dynamicskins.common.avatar.AvatarEntry;
import net.meltavo.dynamicskins.common.avatar.AvatarMeta;

/**
 * ระบบ Cache สำหรับข้อมูลอวาตาร์
 */
public interface AvatarCache {

    /**
     * บันทึกข้อมูลอวาตาร์ลง Cache
     */
    void save(UUID playerUuid, byte[] idlePng, byte[] talkPng, AvatarMeta meta);

    /**
     * ดึงข้อมูลทั้งหมด (PNG + Meta) จาก Cache
     */
    Optional<AvatarEntry> load(UUID playerUuid);

    /**
     * ดึงเฉพาะข้อมูล Meta (เพื่อเช็ค Hash)
     */
    Optional<AvatarMeta> loadMeta(UUID playerUuid);

    /**
     * ตรวจสอบสถานะ: เช็คว่า Hash ใน Cache ตรงกับสถานะปัจจุบันของผู้เล่นหรือไม่
     */
    boolean isValid(UUID playerUuid, String idleHash, String talkHash);

    /**
     * ลบข้อมูลของผู้เล่นออกจาก Cache
     */
    void delete(UUID playerUuid);

    /**
     * ล้าง Cache ทั้งหมด
     */
    void clear();
}
