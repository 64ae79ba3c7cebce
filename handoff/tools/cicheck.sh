#!/usr/bin/env bash
# clone HEAD of /work/main into /work/cicheck/main and run .ci/run there
rm -rf /work/cicheck/main; git clone -q /work/main /work/cicheck/main && cd /work/cicheck/main && CI=true bash .ci/run > /tmp/cicheck.log 2>&1; echo "rc=$?"; grep -E "Tests run:|BUILD|ERROR|FAIL" /tmp/cicheck.log | head -30
