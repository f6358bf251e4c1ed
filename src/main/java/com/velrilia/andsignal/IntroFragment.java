/*
 * Sets up the intro page's overview text and its online and start buttons, choosing from static
 * flags on MainActivity: the build kind, launchCode, isReady and isActive. onCreateView inflates
 * the layout and wires each control in its own try block, so a failure in one leaves the others
 * set up. On pro builds, onResume checks isReady again one second later and then wires and shows
 * the online button, so readiness set after the view was built still takes effect.
 */
package com.velrilia.andsignal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class IntroFragment extends androidx.fragment.app.Fragment {
    /**
     * Set in onCreateView and read by the delayed check in onResume.
     */
    View rootView;

    @Override
    public void onResume() {
        super.onResume();

        // A Handler built with no arguments uses the calling thread's looper, so the check runs on
        // the main thread, where onResume runs.
        final Handler h = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if(MainActivity.isProBuild()) {
                        Button btnOnline = rootView.findViewById(R.id.button_online);

                        // If isReady is still false after the delay, nothing changes and the check
                        // is not repeated.
                        if(MainActivity.isReady) {
                            btnOnline.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        MainActivity.openWebsite(null);
                                    } catch(Exception ex) {
                                    }
                                }
                            });
                            btnOnline.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };
        if(MainActivity.isProBuild()) {
            // Each resume posts one more check.
            h.postDelayed(r, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_intro, container, false);

        try {
            TextView tv = rootView.findViewById(R.id.intro_overview);
            // With launchCode 76 the overview text is hidden and gets no click handler.
            if(MainActivity.launchCode == 76) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(getActivity(), AboutActivity.class);
                            IntroFragment.this.startActivity(intent);
                        } catch(Exception ex) {
                        }
                    }
                });
            }
        } catch(Exception ex) {
        }

        try {
            Button btnOnline = rootView.findViewById(R.id.button_online);
            // Andsignal builds wire the button and leave its visibility to the layout. Pro builds
            // wire it when launchCode is 76 or isReady is set, again leaving visibility to the
            // layout; they hide it when only isActive is set, and otherwise wire it and make it
            // visible. All other builds hide it.
            if(MainActivity.isAndsignalBuild()) {
                btnOnline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            MainActivity.openWebsite(null);
                        } catch(Exception ex) {
                        }
                    }
                });
            } else if(MainActivity.isProBuild()) {
                if(MainActivity.launchCode == 76) {
                    btnOnline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                MainActivity.openWebsite(null);
                            } catch(Exception ex) {
                            }
                        }
                    });
                } else if(MainActivity.isReady) {
                    btnOnline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                MainActivity.openWebsite(null);
                            } catch(Exception ex) {
                            }
                        }
                    });
                }else if(MainActivity.isActive) {
                    btnOnline.setVisibility(View.GONE);
                } else {
                    btnOnline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                MainActivity.openWebsite(null);
                            } catch(Exception ex) {
                            }
                        }
                    });
                    btnOnline.setVisibility(View.VISIBLE);
                }
            } else {
                btnOnline.setVisibility(View.GONE);
            }
        } catch(Exception ex) {
        }

        try {
            Button btnStart = rootView.findViewById(R.id.button_start);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Moves the pager to its second page, index 1.
                        MainActivity.pager.setCurrentItem(1);
                    } catch (Exception ex) {
                    }
                }
            });
        } catch(Exception ex) {
        }

        return rootView;
    }
}
