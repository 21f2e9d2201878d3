/*
 * Holds the records of a child-tracking app: a child with its sent locations and safe zones, plus
 * device, parent, alarm, zone, geocode, notification, state, person and reservation records.
 * Nearly every record is a Parcelable, so it can travel between Android components. Each Parcel
 * constructor reads fields in exactly the order its writeToParcel writes them, and nested records
 * are carried through writeList or writeParcelable. Five classes (MyChildren, ItsMe, Parent,
 * Person, Reservation) compare equal by their ID field alone. Reservation also decides whether a
 * scheduled slot is due, and it stores lists of reservations in SharedPreferences as
 * Base64-encoded Java serialization.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.altato.mychildren.R;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Parcelable child record whose identity is childrenID alone; the other fields are payload that is
 * copied through the parcel.
 */
public class MyChildren implements Parcelable {
    /**
     * Sole key for equals; when it is null the instance equals nothing, not even itself.
     */
    public String childrenID;
    public String childrenName; //자녀 이름
    public String childrenTel;
    /**
     * Filled only by the Context constructor or by unparceling; the ID constructor leaves it null.
     */
    public Bitmap profileImage; //자녀 사진
    public String pushRegistrationID; //자녀가 사용하는 휴대폰의 푸쉬 등록 ID
    /**
     * Entries are MyChildren.Location objects, written and read as a generic list through
     * writeList and readArrayList.
     */
    public ArrayList<Location> locationHistory; //자녀가 전송한 위치 리스트
    public ArrayList<Zone> zoneList; //자녀에게 등록된 안심존 리스트

    /**
     * Free slot for callers, not written to the parcel, so it is always null after unparceling.
     */
    public Object tag;

    /**
     * Required by the Parcelable contract; Android calls it by reflection to rebuild instances and
     * typed arrays.
     */
    public static final Parcelable.Creator<MyChildren> CREATOR = new Parcelable.Creator<MyChildren>() {
        @Override
        public MyChildren createFromParcel(Parcel source) {
            return new MyChildren(source);
        }

        @Override
        public MyChildren[] newArray(int size) {
            return new MyChildren[size];
        }
    };

    /**
     * Builds a record that carries only a profile image; childrenID and the other fields stay
     * null.
     */
    public MyChildren(Context context, String profileImage) {
        super();
        try {
            // Any failure here, such as bad Base64, a null string or an undecodable image, falls
            // through to the catch and the launcher icon.
            byte[] data = Base64.decode(profileImage);
            // Decodes with sampling to the 120 and 90 size arguments in ARGB_4444, which uses half
            // the memory of ARGB_8888 per pixel.
            this.profileImage = Util.decodeImageWithSampling(data, 0, data.length, 120, 90, Bitmap.Config.ARGB_4444);
        } catch (Exception e) {
            // The fallback decode is outside any try, so an exception thrown here reaches the
            // caller.
            this.profileImage = Util.decodeImageWithSampling(context.getResources(), R.drawable.ic_launcher, 120, 90, Bitmap.Config.ARGB_4444);
        }
    }

    /**
     * Minimal record used as a lookup key, because equals compares nothing but childrenID.
     */
    public MyChildren(String childrenID) {
        super();
        this.childrenID = childrenID;
    }

    /**
     * Zero means the parcel holds no file descriptors; every record in this file returns the same
     * value.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Read order must mirror writeToParcel slot for slot: ID, image, name, tel, push ID, location
     * list, zone list. A change to one side needs the same change to the other.
     */
    public MyChildren(Parcel source) {
        this.childrenID = source.readString();
        // The bitmap sits in the second slot of the parcel, matching writeParcelable in
        // writeToParcel; null when no image was set.
        this.profileImage = source.readParcelable(Bitmap.class.getClassLoader());
        this.childrenName = source.readString();
        this.childrenTel = source.readString();
        this.pushRegistrationID = source.readString();
        // Uses MyChildren's class loader so that the Location and Zone classes named inside the
        // list can be resolved while unparceling.
        this.locationHistory = source.readArrayList(getClass().getClassLoader());
        this.zoneList = source.readArrayList(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.childrenID);
        // writeParcelable accepts null and writes a marker, so a record with no image round-trips
        // as null.
        dest.writeParcelable(this.profileImage, flags);
        dest.writeString(this.childrenName);
        dest.writeString(this.childrenTel);
        dest.writeString(this.pushRegistrationID);
        // writeList writes each element with its class name and accepts a null list, which reads
        // back as null.
        dest.writeList(this.locationHistory);
        dest.writeList(this.zoneList);
    }

    @Override
    public boolean equals(Object obj) {
        // Anything that is not a MyChildren, null included, is unequal without reaching the typed
        // overload.
        return (((obj instanceof MyChildren) ? equals((MyChildren) obj) : false));
    }

    public boolean equals(MyChildren data) {
        // Called directly with null while childrenID is non-null, this dereferences data and
        // throws, so callers must pass a non-null record.
        return (this.childrenID != null ? this.childrenID.equals(data.childrenID) : false);
    }

    //################################################################################
    // MyChildren
    //################################################################################
    public static MyChildren valueOf(String childrenID) {
        // Gives an ID-only key for contains or indexOf on lists of children, since equality
        // ignores every other field.
        return new MyChildren(childrenID);
    }

    //################################################################################
    // locationHistory
    //################################################################################
    public static class Location implements Parcelable {
        /**
         * Fields of one location report sent by a child, parceled in declaration order except tag.
         */
        public String childrenID;
        public String alarmType;
        public String zoneID;
        public String address;
        /**
         * Epoch milliseconds of the report, parceled as a long.
         */
        public long registTimeMillis;
        public String zoneDescription;
        public float latitude;
        public float longitude;
        public float altitude;
        public float accuracy;
        public int showHideFlag;
        /**
         * Date packed as a plain int, carried through the parcel unchanged and never computed in
         * this file.
         */
        public int yyyyMMdd;
        /**
         * Not parceled, so it is null on the receiving side.
         */
        public Object tag;

        public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
            @Override
            public Location createFromParcel(Parcel source) {
                return new Location(source);
            }

            @Override
            public Location[] newArray(int size) {
                return new Location[size];
            }
        };

        public Location() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Mirrors writeToParcel below: four strings, a long, a string, four floats, then two ints.
         */
        public Location(Parcel source) {
            this.childrenID = source.readString();
            this.alarmType = source.readString();
            this.zoneID = source.readString();
            this.address = source.readString();
            this.registTimeMillis = source.readLong();
            this.zoneDescription = source.readString();
            this.latitude = source.readFloat();
            this.longitude = source.readFloat();
            this.altitude = source.readFloat();
            this.accuracy = source.readFloat();
            this.showHideFlag = source.readInt();
            this.yyyyMMdd = source.readInt();
        }

        public void setAccuracy() {
            /* 주소의 마지막 공백 구분 토큰이 아래 형식이면 accuracy값을 뽑아냄
                괄호있는 경우 : (10.4m)
                괄호없는 경우 : 10.4m
                끝에서 세번째 문자가 소수점이어야 함
            */
            if (this.accuracy == 0) {
                // A null address throws a NullPointerException that the empty catch swallows,
                // leaving accuracy at 0.
                try {
                    // Splitting on single spaces drops trailing empty strings, so an address
                    // ending in spaces still yields its last real token.
                    String tmps[] = this.address.split("[ ]");
                    // For the address text "Gangnam-gu (10.4m)" the last token is "(10.4m)".
                    String tmp = tmps[tmps.length - 1];
                    if (tmp.startsWith("(") && tmp.endsWith(")")) {
                        // "(10.4m)" becomes "10.4m"; a token without both parentheses is kept as
                        // it is.
                        tmp = tmp.substring(1, tmp.length() - 1);
                    }
                    // For "10.4m" the length is 5 and index 2 is '.', so it matches. "10.45m"
                    // (index 3 is '4') and "12m" both fail, so only one digit after the point is
                    // accepted. A token shorter than 3 characters throws and is swallowed.
                    if (tmp.endsWith("m") && tmp.charAt(tmp.length() - 3) == '.') {
                        // Removing every 'm' leaves "10.4", so accuracy becomes 10.4f.
                        this.accuracy = Float.parseFloat(tmp.replaceAll("[m]", ""));
                    }
                } catch (Exception e) {}
            }
        }

        /**
         * Straight-line distance in meters between this report and dest, using latitude and
         * longitude only; altitude and accuracy play no part.
         */
        public float distanceTo(android.location.Location dest) {
            // The provider name is empty because only the coordinates are needed; the float fields
            // widen to double on the set calls.
            android.location.Location source = new android.location.Location("");
            source.setLatitude(this.latitude);
            source.setLongitude(this.longitude);
            android.location.Location target = new android.location.Location("");
            target.setLatitude(dest.getLatitude());
            target.setLongitude(dest.getLongitude());
            // Android's Location.distanceTo returns metres on the WGS84 ellipsoid as a float.
            return source.distanceTo(target);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.childrenID);
            dest.writeString(this.alarmType);
            dest.writeString(this.zoneID);
            dest.writeString(this.address);
            dest.writeLong(this.registTimeMillis);
            dest.writeString(this.zoneDescription);
            dest.writeFloat(this.latitude);
            dest.writeFloat(this.longitude);
            dest.writeFloat(this.altitude);
            dest.writeFloat(this.accuracy);
            dest.writeInt(this.showHideFlag);
            dest.writeInt(this.yyyyMMdd);
        }

        //############################################################################
        // Group
        //############################################################################
        public static class Group {
            /**
             * Plain holder pairing a hints string with a count; it is neither Parcelable nor
             * compared by value.
             */
            public String hints;
            public int count;
        }
    }

    //################################################################################
    // itsMe
    //################################################################################
    public static class ItsMe implements Parcelable {
        /**
         * Device record for a child (model, number, push ID) that is parceled in this order, with
         * equality on childrenID.
         */
        public String childrenID;
        public String model;
        public String number;
        public String pushID;

        public static final Parcelable.Creator<ItsMe> CREATOR = new Parcelable.Creator<ItsMe>() {
            @Override
            public ItsMe createFromParcel(Parcel source) {
                return new ItsMe(source);
            }

            @Override
            public ItsMe[] newArray(int size) {
                return new ItsMe[size];
            }
        };

        public ItsMe() {
            super();
        }

        public ItsMe(String childrenID) {
            super();
            this.childrenID = childrenID;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public ItsMe(Parcel source) {
            this.childrenID = source.readString();
            this.model = source.readString();
            this.number = source.readString();
            this.pushID = source.readString();
        }

        @Override
        public boolean equals(Object obj) {
            return (((obj instanceof ItsMe) ? equals((ItsMe) obj) : false));
        }

        public boolean equals(ItsMe data) {
            // Same rule as MyChildren: a null childrenID never matches, and a null argument throws
            // when the ID is set.
            return (this.childrenID != null ? this.childrenID.equals(data.childrenID) : false);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.childrenID);
            dest.writeString(this.model);
            dest.writeString(this.number);
            dest.writeString(this.pushID);
        }

        //############################################################################
		// ItsMe
		//############################################################################
        public static ItsMe valueOf(String childrenID) {
            // ID-only key for list lookups by device identity.
            return new ItsMe(childrenID);
        }
    }

    //################################################################################
    // parent
    //################################################################################
    public static class Parent implements Parcelable {
        /**
         * Parent record parceled as parentID then pushRegistrationID, with equality on parentID
         * only.
         */
        public String parentID;
        public String pushRegistrationID;

        public static final Parcelable.Creator<Parent> CREATOR = new Parcelable.Creator<Parent>() {
            @Override
            public Parent createFromParcel(Parcel source) {
                return new Parent(source);
            }

            @Override
            public Parent[] newArray(int size) {
                return new Parent[size];
            }
        };

        public Parent() {
            super();
        }

        public Parent(String parentID) {
            super();
            this.parentID = parentID;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Parent(Parcel source) {
            this.parentID = source.readString();
            this.pushRegistrationID = source.readString();
        }

        @Override
        public boolean equals(Object obj) {
            return ((obj instanceof Parent) ? equals((Parent) obj) : false);
        }

        public boolean equals(Parent data) {
            // A null parentID makes this instance unequal to everything; a null data argument
            // throws when the ID is set.
            return (this.parentID != null ? this.parentID.equals(data.parentID) : false);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.parentID);
            dest.writeString(this.pushRegistrationID);
        }

        //############################################################################
		// Parent
		//############################################################################
        public static Parent valueOf(String parentID) {
            return new Parent(parentID);
        }
    }

    //################################################################################
    // alarm
    //################################################################################
    public static enum AlarmType {
        /**
         * Four fixed constants; as Java enum values their ordinal and name are set by this
         * declaration order.
         */
        NONE , ENTER , LEAVE , ALL
    }

    public static class Alarm implements Parcelable {
        /**
         * Alarm record of six strings; it has no custom equals, so comparison is by reference.
         */
        public String childrenID;
        public String alarmID;
        public String parentID;
        public String message;
        public String pushRegistrationID;
        /**
         * Despite the name this is a String, and it is parceled with writeString, not writeLong.
         */
        public String alarmTimeMillis;

        public Alarm() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Alarm(Parcel source) {
            this.childrenID = source.readString();
            this.alarmID = source.readString();
            this.parentID = source.readString();
            this.message = source.readString();
            this.pushRegistrationID = source.readString();
            this.alarmTimeMillis = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.childrenID);
            dest.writeString(this.alarmID);
            dest.writeString(this.parentID);
            dest.writeString(this.message);
            dest.writeString(this.pushRegistrationID);
            dest.writeString(this.alarmTimeMillis);
        }

        /**
         * Declared after use, which is allowed for a static field; it rebuilds through the Parcel
         * constructor above.
         */
        public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
            @Override
            public Alarm createFromParcel(Parcel source) {
                return new Alarm(source);
            }

            @Override
            public Alarm[] newArray(int size) {
                return new Alarm[size];
            }
        };
    }

    //################################################################################
    // zone
    //################################################################################
    public static class Zone implements Parcelable {
        /**
         * Safe-zone record whose area is a latitude and longitude box plus an optional last seen
         * location.
         */
        public String zoneID;
        public String childrenID;
        public String wifiID;
        public String name;
        public String address;
        /**
         * The four bounds are parceled min lat, max lat, min lon, max lon; the Parcel constructor
         * reads them back in that same order.
         */
        public float minLatitude;
        public float maxLatitude;
        public float minLongitude;
        public float maxLongitude;

        /**
         * Refers to MyChildren.Location, the sibling nested class, and may be null.
         */
        public Location latestLocation;

        public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
            @Override
            public Zone createFromParcel(Parcel source) {
                return new Zone(source);
            }

            @Override
            public Zone[] newArray(int size) {
                return new Zone[size];
            }
        };

        public Zone() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Zone(Parcel source) {
            this.zoneID = source.readString();
            this.childrenID = source.readString();
            this.wifiID = source.readString();
            this.name = source.readString();
            this.address = source.readString();
            this.minLatitude = source.readFloat();
            this.maxLatitude = source.readFloat();
            this.minLongitude = source.readFloat();
            this.maxLongitude = source.readFloat();

            // Uses Zone's class loader, which can resolve the sibling Location class; a null
            // written by writeParcelable reads back as null.
            this.latestLocation = source.readParcelable(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.zoneID);
            dest.writeString(this.childrenID);
            dest.writeString(this.wifiID);
            dest.writeString(this.name);
            dest.writeString(this.address);
            dest.writeFloat(this.minLatitude);
            dest.writeFloat(this.maxLatitude);
            dest.writeFloat(this.minLongitude);
            dest.writeFloat(this.maxLongitude);

            // Written last so that the nullable nested parcel closes the record.
            dest.writeParcelable(this.latestLocation, flags);
        }
    }

    //################################################################################
    // geocodeItem
    //################################################################################
    public static class GeocodeItem implements Parcelable {
        /**
         * Geocoding result kept wholly as strings; nothing here parses the coordinates into
         * numbers.
         */
        public String address;
        public String name;
        public String center_lat;
        public String center_lon;
        public String min_lat;
        public String min_lon;
        public String max_lat;
        public String max_lon;

        public static final Parcelable.Creator<GeocodeItem> CREATOR = new Parcelable.Creator<GeocodeItem>() {
            @Override
            public GeocodeItem createFromParcel(Parcel source) {
                return new GeocodeItem(source);
            }

            @Override
            public GeocodeItem[] newArray(int size) {
                return new GeocodeItem[size];
            }
        };

        public GeocodeItem() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public GeocodeItem(Parcel source) {
            this.address = source.readString();
            this.name = source.readString();
            this.center_lat = source.readString();
            this.center_lon = source.readString();
            // Bounds are read min_lat, max_lat, min_lon, max_lon, unlike the declaration order,
            // and this matches writeToParcel exactly; keep both in step.
            this.min_lat = source.readString();
            this.max_lat = source.readString();
            this.min_lon = source.readString();
            this.max_lon = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.address);
            dest.writeString(this.name);
            dest.writeString(this.center_lat);
            dest.writeString(this.center_lon);
            dest.writeString(this.min_lat);
            dest.writeString(this.max_lat);
            dest.writeString(this.min_lon);
            dest.writeString(this.max_lon);
        }
    }

    //################################################################################
    // notification
    //################################################################################
    public static class Notification implements Parcelable {
        /**
         * Notification record parceled as four strings then the registration time.
         */
        public String type;
        public String ticker_text;
        public String message;
        public String regist_yyyymmdd;
        public long regist_time_millis;
        /**
         * Not parceled, so it is null after the trip.
         */
        public Object tag;

        public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
            @Override
            public Notification createFromParcel(Parcel source) {
                return new Notification(source);
            }

            @Override
            public Notification[] newArray(int size) {
                return new Notification[size];
            }
        };

        public Notification() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Notification(Parcel source) {
            this.type = source.readString();
            this.ticker_text = source.readString();
            this.message = source.readString();
            this.regist_yyyymmdd = source.readString();
            // regist_time_millis is the only numeric slot and comes last, matching writeLong in
            // writeToParcel.
            this.regist_time_millis = source.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.type);
            dest.writeString(this.ticker_text);
            dest.writeString(this.message);
            dest.writeString(this.regist_yyyymmdd);
            dest.writeLong(this.regist_time_millis);
        }
    }

    //################################################################################
    // myState
    //################################################################################
    public static class MyState implements Parcelable {
        /**
         * State record of id, state and registration date and time; tag is excluded from the
         * parcel.
         */
        public String id;
        public String state;
        public String regist_yyyymmdd;
        public long regist_time_millis;
        public Object tag;

        public static final Parcelable.Creator<MyState> CREATOR = new Parcelable.Creator<MyState>() {
            @Override
            public MyState createFromParcel(Parcel source) {
                return new MyState(source);
            }

            @Override
            public MyState[] newArray(int size) {
                return new MyState[size];
            }
        };

        public MyState() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public MyState(Parcel source) {
            this.id = source.readString();
            this.state = source.readString();
            this.regist_yyyymmdd = source.readString();
            this.regist_time_millis = source.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.state);
            dest.writeString(this.regist_yyyymmdd);
            dest.writeLong(this.regist_time_millis);
        }
    }

    //################################################################################
    // person
    //################################################################################
    public static class Person implements Parcelable {
        /**
         * Person record with equality on personID alone, parceled with its location list before
         * flag.
         */
        public String personID;
        public String name;
        public String tel;
        public String pushRegistrationID;
        /**
         * Inside Person, Location names the nested Person.Location, which shadows
         * MyChildren.Location, so this list holds Person.Location items.
         */
        public ArrayList<Location> locationHistory;
        public String flag;
        public Object tag;

        public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
            @Override
            public Person createFromParcel(Parcel source) {
                return new Person(source);
            }

            @Override
            public Person[] newArray(int size) {
                return new Person[size];
            }
        };

        public Person() {
            super();
        }

        public Person(String personID) {
            super();
            this.personID = personID;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Person(Parcel source) {
            this.personID = source.readString();
            this.name = source.readString();
            this.tel = source.readString();
            this.pushRegistrationID = source.readString();
            // Uses Person's class loader to resolve the Person.Location classes that writeList
            // named in the parcel.
            this.locationHistory = source.readArrayList(getClass().getClassLoader());
            this.flag = source.readString();
        }

        @Override
        public boolean equals(Object obj) {
            return ((obj instanceof Person) ? equals((Person) obj) : false);
        }

        public boolean equals(Person data) {
            // Same null rules as the other ID-based equals methods in this file.
            return (this.personID != null ? this.personID.equals(data.personID) : false);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.personID);
            dest.writeString(this.name);
            dest.writeString(this.tel);
            dest.writeString(this.pushRegistrationID);
            dest.writeList(this.locationHistory);
            dest.writeString(this.flag);
        }

        //############################################################################
        // Person
        //############################################################################
        public static Person valueOf(String personID) {
            return new Person(personID);
        }

        public static class Location implements Parcelable {
            /**
             * Location report for a person: no zone or alarm fields, and a status message in the
             * last slot.
             */
            public String personID;
            public String address;
            public long registTimeMillis;
            public float latitude;
            public float longitude;
            public float altitude;
            public float accuracy;
            public String statusMessage;

            public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
                @Override
                public Location createFromParcel(Parcel source) {
                    return new Location(source);
                }

                @Override
                public Location[] newArray(int size) {
                    return new Location[size];
                }
            };

            public Location() {
                super();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public Location(Parcel source) {
                this.personID = source.readString();
                this.address = source.readString();
                this.registTimeMillis = source.readLong();
                this.latitude = source.readFloat();
                this.longitude = source.readFloat();
                this.altitude = source.readFloat();
                this.accuracy = source.readFloat();
                this.statusMessage = source.readString();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.personID);
                dest.writeString(this.address);
                dest.writeLong(this.registTimeMillis);
                dest.writeFloat(this.latitude);
                dest.writeFloat(this.longitude);
                dest.writeFloat(this.altitude);
                dest.writeFloat(this.accuracy);
                dest.writeString(this.statusMessage);
            }
        }
    }

    //################################################################################
    // Reservation
    //################################################################################
    public static class Reservation implements Parcelable , Serializable {
        /**
         * Schedule entry that is both Parcelable, for moving between components, and Serializable,
         * for the SharedPreferences storage below.
         */
        public String id;
        public String name; //이름
        public int time; // 0~1439(분), 01시30분 : 90(1시간 30분)
        public int repeat; //0: 단발, 그 외: 반복
        public int repeatDuration; // 반복 지속 시간(분)
        public int repeatInterval; //반복 시간 주기(분)
        public int days; // 64:일요일, 32:월요일, 16:화요일, 8:수요일, 4:목요일, 2:금요일, 1:토요일
        /**
         * Epoch milliseconds when the entry was last handled; isActive compares it by calendar day
         * for one-shot entries and by elapsed time for repeating ones.
         */
        public long lastCheckedTime; //마지막으로 해당 예약이 처리된 시간
        public int activation; //0: 비활성화, 1: 활성화

        public static final Parcelable.Creator<Reservation> CREATOR = new Parcelable.Creator<Reservation>() {
            @Override
            public Reservation createFromParcel(Parcel source) {
                return new Reservation(source);
            }

            @Override
            public Reservation[] newArray(int size) {
                return new Reservation[size];
            }
        };

        public Reservation() {
            super();
        }

        public Reservation(String id) {
            super();
            this.id = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Reservation(Parcel source) {
            this.id = source.readString();
            this.name = source.readString();
            this.time = source.readInt();
            this.repeat = source.readInt();
            this.repeatDuration = source.readInt();
            this.repeatInterval = source.readInt();
            this.days = source.readInt();
            this.lastCheckedTime = source.readLong();
            this.activation = source.readInt();
        }

        /**
         * Builds HTML text listing the seven days from Sunday to Saturday, with selected days in
         * "0x000000" and the rest in "0xcccccc".
         */
        public String getDayString(Context mContext) {
            // Each pair is a bit of days and the string resource for that day's label.
            int dsvs[] = new int[]{64,R.string.reservation_day_sun};
            int dmvs[] = new int[]{32,R.string.reservation_day_mon};
            int dtvs[] = new int[]{16,R.string.reservation_day_tue};
            int dwvs[] = new int[]{8,R.string.reservation_day_wed};
            int dthvs[] = new int[]{4,R.string.reservation_day_thu};
            int dfvs[] = new int[]{2,R.string.reservation_day_fri};
            int dsavs[] = new int[]{1,R.string.reservation_day_sat};

            StringBuffer sb = new StringBuffer();
            // A null Locale makes String.format apply no localization; a set bit picks the dark
            // colour, otherwise the light one.
            sb.append(String.format((java.util.Locale) null , "<font color='%s'>%s</font> "  , (this.days & dsvs[0]) == dsvs[0] ? "0x000000" : "0xcccccc"  , mContext.getString(dsvs[1])));
            sb.append(String.format((java.util.Locale) null , "<font color='%s'>%s</font> "  , (this.days & dmvs[0]) == dmvs[0] ? "0x000000" : "0xcccccc"  , mContext.getString(dmvs[1])));
            sb.append(String.format((java.util.Locale) null , "<font color='%s'>%s</font> "  , (this.days & dtvs[0]) == dtvs[0] ? "0x000000" : "0xcccccc"  , mContext.getString(dtvs[1])));
            sb.append(String.format((java.util.Locale) null , "<font color='%s'>%s</font> "  , (this.days & dwvs[0]) == dwvs[0] ? "0x000000" : "0xcccccc"  , mContext.getString(dwvs[1])));
            sb.append(String.format((java.util.Locale) null , "<font color='%s'>%s</font> "  , (this.days & dthvs[0]) == dthvs[0] ? "0x000000" : "0xcccccc"  , mContext.getString(dthvs[1])));
            sb.append(String.format((java.util.Locale) null , "<font color='%s'>%s</font> "  , (this.days & dfvs[0]) == dfvs[0] ? "0x000000" : "0xcccccc"  , mContext.getString(dfvs[1])));
            // Saturday has no trailing space, so the string ends right after its font tag. With
            // days = 65 (64 + 1), only Sunday and Saturday are dark.
            sb.append(String.format((java.util.Locale) null , "<font color='%s'>%s</font>"  , (this.days & dsavs[0]) == dsavs[0] ? "0x000000" : "0xcccccc"  , mContext.getString(dsavs[1])));
            return sb.toString();
        }

        /**
         * Decides whether the entry is due at curDate. A one-shot entry fires once per day after
         * its minute, and a repeating one fires inside its window at most once per interval.
         */
        public boolean isActive(Date curDate) {
            boolean active = false;

            // current day of week value
            if (this.repeat == 0) {
                // Date.getDay gives 0 for Sunday through 6 for Saturday, so shifting 64 right maps
                // Sunday to 64, Monday to 32 and Saturday to 1, matching the days bits.
                int DAY = 64 >> curDate.getDay();
                // Minutes since local midnight, in the same 0 to 1439 scale as time; 08:00 gives
                // 480.
                int NOW = curDate.getHours() * 60 + curDate.getMinutes();

                // Both dates are formatted as yyyyMMdd, so string order follows date order.
                String currYYYYMMDD = DateFormatUtil.format("yyyyMMdd" , curDate);
                String lastCheckedDate = DateFormatUtil.format("yyyyMMdd" , new Date(this.lastCheckedTime));
                // With time = 90 (01:30), Monday set, curDate Monday 08:00 (NOW 480) and a last
                // check on Sunday, every test passes. A second call the same day fails, because
                // the check dates now match. A null formatted date also counts as not yet handled.
                active = (this.activation == 1
                                && (this.days & DAY) == DAY
                                && this.time <= NOW
                                && (lastCheckedDate == null || lastCheckedDate.compareTo(currYYYYMMDD) < 0));
            }
            else {
                // True when the window passes midnight. With time 1380 (23:00) and repeatDuration
                // 120, 1500 > 1440.
                boolean extendsToNext = this.time + this.repeatDuration > 1440;

                // Moves the clock back by repeatDuration so that times after midnight are counted
                // on the previous day. The 60L keeps the millisecond product in long range.
                Date curDate_ = new Date(curDate.getTime() - (extendsToNext ? this.repeatDuration * 60L * 1000 : 0));
                int DAY = 64 >> curDate_.getDay();
                int NOW = curDate_.getHours() * 60 + curDate_.getMinutes();
                // The interval since lastCheckedTime (the real time it was last handled) is
                // measured from curDate itself, not from the shifted instant, or a window that
                // crosses midnight would fire only once.
                long CMT = curDate.getTime();

                // In the midnight case the window becomes [time - duration, time] on the shifted
                // clock. For 23:00 plus 120 that is [1260, 1380], so 00:30 Tuesday shifts to 22:30
                // Monday (1350) and falls inside. Otherwise it is [time, time + duration], for
                // example [540, 600] for 09:00 plus 60.
                int BEFORE = this.time - (extendsToNext ? this.repeatDuration : 0);
                int NEXT = this.time + (extendsToNext ? 0 : this.repeatDuration);
                // Both ends of the window are inclusive. The interval test uses milliseconds, so
                // repeatInterval 15 needs at least 900000 ms since lastCheckedTime.
                active = (this.activation == 1
                        && (this.days & DAY) == DAY
                        && BEFORE <= NOW && NOW <= NEXT
                        && CMT - this.lastCheckedTime >= this.repeatInterval * 60L * 1000);
            }

            return active;
        }

        @Override
        public boolean equals(Object obj) {
            return (((obj instanceof Reservation) ? equals((Reservation) obj) : false));
        }

        public boolean equals(Reservation data) {
            return (this.id != null ? this.id.equals(data.id) : false);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeInt(this.time);
            dest.writeInt(this.repeat);
            dest.writeInt(this.repeatDuration);
            dest.writeInt(this.repeatInterval);
            dest.writeInt(this.days);
            dest.writeLong(this.lastCheckedTime);
            dest.writeInt(this.activation);
        }

        //############################################################################
        // Reservation : static methods
        //############################################################################
        public static ArrayList<Reservation> getReservation(Context context, String id) {
            // Loads the stored list for id; it never returns null and yields an empty list when
            // nothing is stored or decoding fails.
            ArrayList<Reservation> data = new ArrayList<Reservation>();
            SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
            // The key combines the "RESERVATION_" prefix with id, so each id has its own list in
            // the private "pref" file.
            String data_str = pref.getString("RESERVATION_" + id, null);

            if(data_str != null) {
                try {
                    byte []data_b = Base64.decode(data_str);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data_b);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    // Reverses setReservation: Base64 text to bytes, then Java deserialization of
                    // the ArrayList, which depends on Reservation being Serializable.
                    data.addAll((ArrayList<Reservation>) ois.readObject());
                    ois.close();
                } catch(Exception e) {
                    // A decode failure is only printed, and the method goes on to return whatever
                    // list it has, usually empty.
                    e.printStackTrace();
                }
            }
            // Callers get a new list each time, so changing it does not touch storage until
            // setReservation is called.
            return data;
        }

        /**
         * Replaces the whole stored list for id with data. A null data is serialized as null and
         * reads back as an empty list.
         */
        public static void setReservation(Context context, String id, ArrayList<Reservation> data) {
            SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                // Every element must be serializable; if one is not, an exception is printed and
                // nothing is committed.
                oos.writeObject(data);
                oos.close();
                byte[] data_b = baos.toByteArray();
                String data_str = Base64.encodeBytes(data_b);
                edit.putString("RESERVATION_" + id, data_str);
                // commit writes to disk synchronously before returning, so a getReservation call
                // right after sees the new list.
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
