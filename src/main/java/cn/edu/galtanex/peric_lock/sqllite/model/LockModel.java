/*
 * Carries one stored lock record between the lock database layer and the screens. The address and
 * name are strings, and the keys and identity fields are raw byte arrays. All fields except the
 * two image ids are final and are set through a chain of constructors that ends in the
 * eight-argument one.
 */
package cn.edu.galtanex.peric_lock.sqllite.model;

import java.util.Arrays;

/**
 * One registered lock as LockDal stores it: the lock's address, the two 16-byte phone keys it
 * handed out, its display name, the key number, serial, type and version. The two image ids are
 * only for the registered-lock list.
 */
public class LockModel {
    private final String mac;
    private final byte[] k1;
    private final byte[] k2;
    private final String lockName;
    private final byte[] number;
    private final byte[] serial;
    private final byte[] type;
    private final byte[] lockVersion;
    private int imageArrowId;
    private int imageLockId;

    public LockModel(String mac, byte[] k1, byte[] k2, String lockName, byte[] serial, byte[] type,
                     byte[] lockVersion) {
        // Leaves number null, and the image ids stay 0.
        this(mac, k1, k2, lockName, null, serial, type, lockVersion);
    }

    public LockModel(String mac, byte[] k1, byte[] k2, String lockName, byte[] number, byte[] serial,
                     byte[] type, byte[] lockVersion) {
        // Every array is stored as passed, without a copy, so a caller that changes one later
        // changes this model too; the image ids keep the int default 0.
        this.mac = mac;
        this.k1 = k1;
        this.k2 = k2;
        this.lockName = lockName;
        this.number = number;
        this.serial = serial;
        this.type = type;
        this.lockVersion = lockVersion;
    }

    public LockModel(String mac, byte[] k1, byte[] k2, String lockName, byte[] number, byte[] serial,
                     byte[] type, byte[] lockVersion, int imageArrowId, int imageLockId) {
        // This is the only constructor that sets the two image ids, and it does so after the
        // eight-argument constructor has set everything else.
        this(mac, k1, k2, lockName, number, serial, type, lockVersion);
        this.imageArrowId = imageArrowId;
        this.imageLockId = imageLockId;
    }

    public String getMac() {
        return mac;
    }

    public byte[] getK1() {
        // Returns the stored array itself, so writing into it changes the key held here.
        return k1;
    }

    public byte[] getK2() {
        return k2;
    }

    public String getLockName() {
        return lockName;
    }

    public byte[] getNumber() {
        return number;
    }

    public byte[] getSerial() {
        return serial;
    }

    public byte[] getType() {
        return type;
    }

    public byte[] getLockVersion() {
        return lockVersion;
    }

    public int getImageArrowId() {
        return imageArrowId;
    }

    public int getImageLockId() {
        return imageLockId;
    }

    @Override
    public String toString() {
        // k1, k2 and lockVersion are left out of the text; arrays print through Arrays.toString,
        // so a null number shows as "null".
        return "LockModel{mac=" + mac + ", lockName=" + lockName + ", number=" + Arrays.toString(number)
                + ", serial=" + Arrays.toString(serial) + ", type=" + Arrays.toString(type) + "}";
    }
}
