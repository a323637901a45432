/*
 * Stand-in of the Google Play services app's maps, which the served maps library loads from that app
 * by this class name: the creator and the map view, map, marker, circle, camera and bitmap delegates
 * it hands out. It draws no map: a map keeps what the app puts on it (markers, circles) and tells
 * the app it is ready, as the real map does, on the main thread; a tap on a marker goes to the
 * app's marker listener.
 */
package com.google.android.gms.maps.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzl;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class CreatorImpl extends Binder {
    /** The markers of the map made last, as the app set them (position, title, icon). */
    public static volatile List<MarkerOptions> markers = Collections.emptyList();
    private static volatile List<zzah> markerDelegates = Collections.emptyList();
    private static volatile zzav markerTaps;

    static final String PLAY_SERVICES = "com.google.android.gms";

    /** Installs the Play services app (this stand-in) on the device. */
    public static void install(Context context) {
        PackageInfo app = new PackageInfo();
        app.packageName = PLAY_SERVICES;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PLAY_SERVICES;
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    /**
     * The device's answer whether the Play services app is there (every test's shadow, through
     * robolectric.properties): success once this stand-in is installed, as it carries no signature
     * for the library to check; else the library's own answer.
     */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class Availability {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            try {
                context.getPackageManager().getPackageInfo(PLAY_SERVICES, 0);
                return 0;
            } catch (PackageManager.NameNotFoundException e) {
                return Shadow.directlyOn(GooglePlayServicesUtilLight.class, "isGooglePlayServicesAvailable",
                        ReflectionHelpers.ClassParameter.from(Context.class, context),
                        ReflectionHelpers.ClassParameter.from(int.class, minApkVersion));
            }
        }
    }

    public CreatorImpl() {
        // The library asks for the creator as a local interface of this binder.
        attachInterface(delegate(zzf.class, Map.of(
                "zze", a -> cameraUpdates(),
                "zzj", a -> bitmaps(),
                "zzg", a -> mapView((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0])))),
                "com.google.android.gms.maps.internal.ICreator");
    }

    /** A tap on the index'th marker of the map made last, as the map hands it to the app's listener. */
    public static boolean tapMarker(int index) throws android.os.RemoteException {
        return markerTaps != null && markerTaps.zzb(markerDelegates.get(index));
    }

    /** A camera update is the target it moves to (newLatLng, newLatLngZoom). */
    private static ICameraUpdateFactoryDelegate cameraUpdates() {
        return delegate(ICameraUpdateFactoryDelegate.class, Map.of(
                "newLatLng", a -> ObjectWrapper.wrap(a[0]),
                "newLatLngZoom", a -> ObjectWrapper.wrap(a[0])));
    }

    /** A bitmap descriptor is the bitmap itself (fromBitmap). */
    private static zzi bitmaps() {
        return delegate(zzi.class, Map.of("zzg", a -> ObjectWrapper.wrap(a[0])));
    }

    private static IMapViewDelegate mapView(Context context) {
        IGoogleMapDelegate map = map();
        FrameLayout view = new FrameLayout(context);
        return delegate(IMapViewDelegate.class, Map.of(
                "getView", a -> ObjectWrapper.wrap(view),
                "getMap", a -> map,
                "getMapAsync", a -> {
                    zzat callback = (zzat) a[0];
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            callback.zzb(map);
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                }));
    }

    private static IGoogleMapDelegate map() {
        List<MarkerOptions> mapMarkers = Collections.synchronizedList(new ArrayList<>());
        markers = mapMarkers;
        List<zzah> delegates = Collections.synchronizedList(new ArrayList<>());
        markerDelegates = delegates;
        markerTaps = null;
        IUiSettingsDelegate settings = delegate(IUiSettingsDelegate.class, Map.of());
        return delegate(IGoogleMapDelegate.class, Map.of(
                "getUiSettings", a -> settings,
                "addMarker", a -> marker((MarkerOptions) a[0], mapMarkers, delegates),
                "setOnMarkerClickListener", a -> {
                    markerTaps = (zzav) a[0];
                    return null;
                },
                "addCircle", a -> circle((CircleOptions) a[0]),
                "animateCameraWithDurationAndCallback", a -> {
                    // Nothing to animate: the move is over at once.
                    try {
                        if (a[2] != null) {
                            ((zzd) a[2]).zzb();
                        }
                    } catch (android.os.RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                    return null;
                }));
    }

    // Marker: zzj position, zzw set position, zzm title.
    private static zzah marker(MarkerOptions options, List<MarkerOptions> mapMarkers, List<zzah> delegates) {
        mapMarkers.add(options);
        zzah marker = delegate(zzah.class, Map.of(
                "zzj", a -> options.getPosition(),
                "zzw", a -> options.position((LatLng) a[0]),
                "zzm", a -> options.getTitle()));
        delegates.add(marker);
        return marker;
    }

    // Circle: zzk center, zzo set center, zzr set radius.
    private static zzl circle(CircleOptions options) {
        return delegate(zzl.class, Map.of(
                "zzk", a -> options.getCenter(),
                "zzo", a -> options.center((LatLng) a[0]),
                "zzr", a -> options.radius((Double) a[0])));
    }

    private static final Map<Class<?>, Object> DEFAULTS = Map.of(boolean.class, false, int.class, 0,
            long.class, 0L, float.class, 0f, double.class, 0d);

    /**
     * An implementation of the delegate interface doing the named calls; the others do nothing and
     * answer false, 0 or null.
     */
    @SuppressWarnings("unchecked")
    private static <T extends IInterface> T delegate(Class<T> type, Map<String, Function<Object[], Object>> calls) {
        Binder binder = new Binder();
        return (T) Proxy.newProxyInstance(CreatorImpl.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode")
                        ? System.identityHashCode(proxy) : type.getName() + " stand-in";
            }
            if (name.equals("asBinder")) {
                return binder;
            }
            Function<Object[], Object> call = calls.get(name);
            Object result = call != null ? call.apply(args) : null;
            Class<?> returns = method.getReturnType();
            if (returns == void.class) {
                return null;
            }
            if (result != null || !returns.isPrimitive()) {
                return result;
            }
            return DEFAULTS.get(returns);
        });
    }
}
